/*
 * Declares an empty internal object with no members or state.
 */
package com.quanedor.app

internal object DailySummaryStoreExternalSyntheticBackportWithForwarding0
