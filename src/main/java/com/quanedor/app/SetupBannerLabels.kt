/*
 * Holds five fixed Compose row slots for the setup banner's buttons, each drawing one Text label.
 * Each is a @JvmField lambda with a RowScope receiver, so it can be passed as the content of a
 * Row-scoped slot such as a button's. Java code can also read it as a plain static field.
 */
package com.quanedor.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object SetupBannerLabels {
  /**
   * Texts are fixed Hindi strings.
   */
  @JvmField
  public val showSetup: @Composable() (RowScope.() -> Unit) =
      @Composable
      {
        Text(
          text = "साउंडबॉक्स सेटअप"
        )
  }


  @JvmField
  public val later: @Composable() (RowScope.() -> Unit) =
      @Composable
      {
        Text(
          text = "बाद में"
        )
  }


  @JvmField
  public val notificationAccess: @Composable() (RowScope.() -> Unit) =
      @Composable
      {
        Text(
          text = "नोटिफिकेशन एक्सेस दें"
        )
  }


  @JvmField
  public val runInBackground: @Composable() (RowScope.() -> Unit) =
      @Composable
      {
        Text(
          text = "बैकग्राउंड में चलने दें"
        )
  }


  @JvmField
  public val appNotifications: @Composable() (RowScope.() -> Unit) =
      @Composable
      {
        Text(
          text = "ऐप नोटिफिकेशन चालू करें"
        )
  }

}
