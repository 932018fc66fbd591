package com.quanedor.app

import android.app.AlarmManager
import android.content.Context
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class AlarmTest {
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    private fun alarm(action: String) = alarms.scheduledAlarms.singleOrNull { shadowOf(it.operation).savedIntent.action == action }

    private fun next(hour: Int, minute: Int): Long = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        if (timeInMillis <= System.currentTimeMillis()) add(Calendar.DAY_OF_YEAR, 1)
    }.timeInMillis

    private fun fire(action: String) = alarm(action)!!.let { WakeupAlarmReceiver().onReceive(app, shadowOf(it.operation).savedIntent) }

    @Test fun wakeupAlarmSpeaksTheTemplateWithTheNameAndRearms() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val bridge = launch().bridge
        bridge.setWakeupAlarm(true, 6, 30, "Ravi")
        bridge.setWakeupAlarm(true, 24, 0, "Other")
        bridge.setWakeupAlarm(true, 7, 60, "Other")
        assertEquals(next(6, 30), alarm(WakeupAlarmReceiver.ACTION_WAKEUP_ALARM)!!.triggerAtTime)
        assertTrue(bridge.getWakeupAlarmExactAllowed())
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm(WakeupAlarmReceiver.ACTION_WAKEUP_ALARM)!!.windowLengthMs)
        fire(WakeupAlarmReceiver.ACTION_WAKEUP_ALARM)
        assertEquals("भिड़ू Ravi, उठ जाओ! सुबह हो गई!" to "hi-IN", nextSpoken())
        assertEquals(next(6, 30), alarm(WakeupAlarmReceiver.ACTION_WAKEUP_ALARM)!!.triggerAtTime)

        bridge.setWakeupAlarmTemplate("{name}, good morning")
        fire(WakeupAlarmReceiver.ACTION_WAKEUP_ALARM)
        assertEquals("Ravi, good morning" to "hi-IN", nextSpoken())

        bridge.setWakeupAlarm(false, 6, 30, "Ravi")
        assertNull(alarm(WakeupAlarmReceiver.ACTION_WAKEUP_ALARM))
    }

    @Test fun withoutExactAlarmsTheWakeupAlarmIsInexactAndThePermissionIsAskedFor() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        val activity = launch()
        activity.bridge.setWakeupAlarm(true, 22, 15, "Ravi")
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, alarm(WakeupAlarmReceiver.ACTION_WAKEUP_ALARM)!!.windowLengthMs)
        activity.bridge.requestWakeupAlarmPermission()
        val asked = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, asked.action)
        assertEquals("package:com.quanedor.app", asked.dataString)
    }
}
