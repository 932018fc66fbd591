/*
 * Robolectric tests for two alarms: the wake-up alarm and the daily summary. Each test drives the
 * app through the bridge or by sending broadcasts, then reads back the shadow AlarmManager's
 * scheduled alarms and the VoiceService starts that nextSpoken returns. The helpers find an alarm
 * by its intent's action and recompute the expected trigger time with the scheduler's rule. They
 * fire an alarm by broadcasting its saved intent.
 */
package com.quanedor.app

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.speech.tts.TextToSpeech
import java.util.Calendar
import java.util.Locale
import java.util.SimpleTimeZone
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class AlarmTest {
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    /**
     * singleOrNull gives null when no alarm or more than one alarm has that action, so a duplicate
     * alarm also fails the assertions.
     */
    private fun alarm(action: String) = alarms.scheduledAlarms.singleOrNull { shadowOf(it.operation).savedIntent.action == action }

    /**
     * Same rule as the scheduler's sync: the time today, or tomorrow once that time is not in the
     * future.
     */
    private fun next(hour: Int, minute: Int): Long = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        if (timeInMillis <= System.currentTimeMillis()) add(Calendar.DAY_OF_YEAR, 1)
    }.timeInMillis

    /**
     * Delivers the alarm's intent at once instead of advancing the clock.
     */
    private fun fire(action: String) = shadowOf(alarm(action)!!.operation).savedIntent.broadcast()

    @Test fun wakeupAlarmSpeaksTheTemplateWithTheNameAndRearms() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val bridge = launch().bridge
        bridge.setWakeupAlarm(true, 6, 30, "Ravi")
        // Hour 24 and minute 60 fall outside the accepted ranges, so these two calls change
        // nothing and the 06:30 alarm stays.
        bridge.setWakeupAlarm(true, 24, 0, "Other")
        bridge.setWakeupAlarm(true, 7, 60, "Other")
        assertEquals(next(6, 30), alarm(WakeupAlarmReceiver.ACTION_WAKEUP_ALARM)!!.triggerAtTime)
        assertTrue(bridge.getWakeupAlarmExactAllowed())
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm(WakeupAlarmReceiver.ACTION_WAKEUP_ALARM)!!.windowLengthMs)
        fire(WakeupAlarmReceiver.ACTION_WAKEUP_ALARM)
        assertEquals("भिड़ू Ravi, उठ जाओ! सुबह हो गई!" to "hi-IN", nextSpoken())
        // After firing, the receiver's sync has armed the alarm again.
        assertEquals(next(6, 30), alarm(WakeupAlarmReceiver.ACTION_WAKEUP_ALARM)!!.triggerAtTime)

        // Saved without re-arming; the next firing reads it.
        bridge.setWakeupAlarmTemplate("{name}, good morning")
        fire(WakeupAlarmReceiver.ACTION_WAKEUP_ALARM)
        assertEquals("Ravi, good morning" to "hi-IN", nextSpoken())

        // Turning the alarm off cancels it.
        bridge.setWakeupAlarm(false, 6, 30, "Ravi")
        assertNull(alarm(WakeupAlarmReceiver.ACTION_WAKEUP_ALARM))
    }

    @Test fun withoutExactAlarmsTheWakeupAlarmIsInexactAndThePermissionIsAskedFor() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        val activity = launch()
        activity.bridge.setWakeupAlarm(true, 22, 15, "Ravi")
        // Without exact permission the alarm is set with the inexact call, which the shadow
        // reports as a heuristic window.
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, alarm(WakeupAlarmReceiver.ACTION_WAKEUP_ALARM)!!.windowLengthMs)
        activity.bridge.requestWakeupAlarmPermission()
        // The request is started for a result, so the test reads it from the started-for-result
        // queue.
        val asked = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, asked.action)
        assertEquals("package:com.quanedor.app", asked.dataString)
    }

    private fun summary() = Intent(app, DailySummaryReceiver::class.java).setAction(DailySummaryReceiver.ACTION_DAILY_SUMMARY).broadcast()

    @Test fun dailySummarySpeaksTodaysTotalRearmsAndIsCancelledWhenOff() {
        val bridge = launch().bridge
        val sales = app.getSharedPreferences("yaaran_voice_daily_sales", Context.MODE_PRIVATE)
        // A total stored under an earlier day's key; it must be gone after the summary runs.
        sales.edit().putString("credit_total_2020-01-01", "999").commit()
        summary()
        assertNull("a zero total speaks nothing", nextSpoken())
        // The expected total 13 is 10.5 plus 2.50, so the comma-written amount adds nothing to it.
        listOf("10.5", "12,5", "2.50").forEach { DailySummaryStore.recordCredit(app, it) }
        summary()
        assertEquals(VoiceConfig.DAILY_SUMMARY_TEMPLATE.replace("{amount}", "13") to "hi-IN", nextSpoken())
        assertFalse(sales.contains("credit_total_2020-01-01"))
        assertEquals(next(22, 0), alarm(DailySummaryReceiver.ACTION_DAILY_SUMMARY)!!.triggerAtTime)

        bridge.setDailySummaryEnabled(false)
        assertNull(alarm(DailySummaryReceiver.ACTION_DAILY_SUMMARY))
        summary()
        assertNull(nextSpoken())
        DailySummaryStore.setEnabled(app, true)
        // Enabling through the store arms nothing; the boot broadcast arms the alarm and speaks
        // nothing.
        Intent(Intent.ACTION_BOOT_COMPLETED).broadcast()
        assertNull(nextSpoken())
        assertEquals(next(22, 0), alarm(DailySummaryReceiver.ACTION_DAILY_SUMMARY)!!.triggerAtTime)

        // This path speaks through a TextToSpeech instance directly, so the test makes the
        // language available and delivers init success by hand.
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("hi-IN"))
        bridge.testDailySummary()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals(VoiceConfig.DAILY_SUMMARY_TEMPLATE.replace("{amount}", "3850"), tts.lastSpokenText)
    }

    @Test fun dailySummaryAlarmIsTodayBefore22AndTomorrowFrom22ExactOnlyWhenAllowed() {
        val zone = TimeZone.getDefault()
        val day = 86_400_000L
        try {
            for ((msBefore22, exact) in listOf(30_000L to true, 0L to false)) {
                ShadowAlarmManager.setCanScheduleExactAlarms(exact)
                val now = System.currentTimeMillis()
                // A zone in which it is now msBefore22 before 22:00.
                val offset = Math.floorMod(22 * 3_600_000L - msBefore22 - now, day).let { if (it > day / 2) it - day else it }
                TimeZone.setDefault(SimpleTimeZone(offset.toInt(), "test"))
                DailySummaryScheduler.sync(app)
                val alarm = alarm(DailySummaryReceiver.ACTION_DAILY_SUMMARY)!!
                // At exactly 22:00 the time counts as passed, so the alarm is a full day away.
                val expected = if (msBefore22 > 0) msBefore22 else day
                assertTrue(alarm.triggerAtTime - now in expected - 2_000..expected)
                assertEquals(if (exact) ShadowAlarmManager.WINDOW_EXACT else ShadowAlarmManager.WINDOW_HEURISTIC, alarm.windowLengthMs)
            }
        } finally {
            // Restores the default zone so later tests do not run in the test zone.
            TimeZone.setDefault(zone)
        }
    }
}
