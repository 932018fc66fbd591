/*
 * Robolectric tests of what MainActivity shows and arms right after launch. One test checks the
 * WebView's first load, the exposed bridge, and that the daily summary is the only scheduled
 * alarm. The other walks the Compose setup banner through its shown, collapsed and expanded states
 * and checks which settings or permission screen each button opens.
 */
package com.quanedor.app

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    @Test fun opensTheDashboardWithItsBridgeAndArmsTheDailySummary() {
        val activity = launch()
        assertEquals("https://www.paysound.example", shadowOf(activity.webView).lastLoadedUrl)
        assertNotNull(activity.bridge)
        // Comparing whole lists means exactly one alarm is armed at start.
        assertEquals(listOf(DailySummaryReceiver.ACTION_DAILY_SUMMARY), alarms.scheduledAlarms.map { shadowOf(it.operation).savedIntent.action })
    }

    @Test fun setupBannerShowsItsButtonsHidesAndComesBack() {
        val activity = launch()
        assertFalse("पेमेंट की आवाज़ चालू करें" in activity.texts())
        // The banner only appears once the page reports that the dashboard is ready.
        activity.bridge.setDashboardReady(true)
        val shown = activity.texts().keys
        assertTrue(shown.containsAll(listOf("पेमेंट की आवाज़ चालू करें", "बाद में", "नोटिफिकेशन एक्सेस दें", "बैकग्राउंड में चलने दें", "ऐप नोटिफिकेशन चालू करें")))
        activity.click("बाद में")
        // Dismissing leaves just the setup label; clicking that label brings the buttons back.
        assertEquals(setOf("साउंडबॉक्स सेटअप"), activity.texts().keys)
        activity.click("साउंडबॉक्स सेटअप")
        activity.click("नोटिफिकेशन एक्सेस दें")
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        activity.click("बैकग्राउंड में चलने दें")
        val battery: Intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.action)
        assertEquals("package:com.quanedor.app", battery.dataString)
        activity.click("ऐप नोटिफिकेशन चालू करें")
        // This is the action that a runtime permission request starts.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).nextStartedActivity.action)
    }
}
