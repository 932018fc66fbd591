/*
 * Keeps one alarm set for 22:00 local time that broadcasts ACTION_DAILY_SUMMARY to
 * DailySummaryReceiver, which calls scheduleNext after each firing, so the chain re-arms itself
 * daily. Every entry point first checks DailySummaryStore.isEnabled and cancels when it is off.
 * All methods build the same PendingIntent, so a new schedule replaces the old alarm and cancel
 * finds it.
 */
package com.quanedor.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import java.util.Calendar

object DailySummaryScheduler {

    /**
     * A fixed code keeps the scheduling and cancelling PendingIntents equal.
     */
    private const val REQUEST_CODE = 2200

    private fun pendingIntent(context: Context): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            Intent(context, DailySummaryReceiver::class.java)
                .setAction(DailySummaryReceiver.ACTION_DAILY_SUMMARY),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    /** Re-arm or cancel the alarm based on the current settings. */
    fun sync(context: Context) {
        if (DailySummaryStore.isEnabled(context)) scheduleNext(context) else cancel(context)
    }

    fun scheduleNext(context: Context) {
        if (!DailySummaryStore.isEnabled(context)) {
            cancel(context)
            return
        }
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        // Today at 22:00:00.000 in the device's default time zone.
        val target = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 22)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // Example: at 21:59 the alarm is for tonight; at exactly 22:00 or at 23:15 it moves to
        // tomorrow, so a just-fired alarm never re-arms for the same moment.
        if (target.timeInMillis <= System.currentTimeMillis()) {
            target.add(Calendar.DAY_OF_YEAR, 1)
        }

        val pi = pendingIntent(context)
        // On Android 12+ exact alarms need the user's permission; without it,
        // fall back to an inexact alarm that still fires while idle.
        val canScheduleExact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                am.canScheduleExactAlarms()
        if (canScheduleExact) {
            am.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP, target.timeInMillis, pi
            )
        } else {
            // Inexact: the system may deliver it later than 22:00.
            am.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP, target.timeInMillis, pi
            )
        }
    }

    fun cancel(context: Context) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(pendingIntent(context))
    }
}
