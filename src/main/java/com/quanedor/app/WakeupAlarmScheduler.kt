/*
 * Stores the wake-up alarm's switch, time, name and template in shared preferences and keeps one
 * AlarmManager alarm in line with them. save writes the settings and calls sync, which either
 * cancels the alarm or arms it for the next occurrence of the saved time. The receiver calls sync
 * again after each firing, so the one-shot alarm repeats daily. text builds the spoken line when
 * the alarm fires.
 */
package com.quanedor.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import java.util.Calendar

object WakeupAlarmScheduler {

    private const val PREFS = "yaaran_voice_prefs"
    private const val REQUEST_CODE = 700

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The same request code and intent give the same PendingIntent each time, so cancel finds it
     * and a new set replaces the earlier alarm instead of adding a second one.
     */
    private fun pendingIntent(context: Context): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            Intent(context, WakeupAlarmReceiver::class.java)
                .setAction(WakeupAlarmReceiver.ACTION_WAKEUP_ALARM),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    fun save(context: Context, enabled: Boolean, hour: Int, minute: Int, userName: String) {
        // An hour or minute out of range is dropped, and the earlier setting stays.
        if (hour !in 0..23 || minute !in 0..59) return
        prefs(context).edit()
            .putBoolean("wakeup_alarm_enabled", enabled)
            .putInt("wakeup_alarm_hour", hour)
            .putInt("wakeup_alarm_minute", minute)
            .putString("wakeup_alarm_name", userName)
            .apply()
        sync(context)
    }

    /**
     * Does not re-arm, because the template is only read by text when the alarm fires.
     */
    fun saveTemplate(context: Context, template: String) {
        prefs(context).edit().putString("wakeup_alarm_template", template).apply()
    }

    fun isEnabled(context: Context): Boolean = prefs(context).getBoolean("wakeup_alarm_enabled", false)

    /** The saved template, else the default, with {name} replaced by the saved name. */
    fun text(context: Context): String {
        val prefs = prefs(context)
        // A blank saved template counts as none.
        val template = prefs.getString("wakeup_alarm_template", null)?.takeIf { it.isNotBlank() }
            ?: "भिड़ू {name}, उठ जाओ! सुबह हो गई!"
        // Every {name} is replaced; with no saved name it becomes empty.
        return template.replace("{name}", prefs.getString("wakeup_alarm_name", null).orEmpty())
    }

    /** On Android 12+ exact alarms need the user's permission. */
    fun exactAllowed(context: Context): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).canScheduleExactAlarms()

    /** Arms the one-shot alarm for the next hour:minute, or cancels it when off. */
    fun sync(context: Context) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pi = pendingIntent(context)
        if (!isEnabled(context)) {
            am.cancel(pi)
            return
        }
        val prefs = prefs(context)
        // The defaults of 06:00 apply only when nothing was saved.
        val target = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, prefs.getInt("wakeup_alarm_hour", 6))
            set(Calendar.MINUTE, prefs.getInt("wakeup_alarm_minute", 0))
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // Equal times count as passed, so a sync run by the alarm firing at exactly its time moves
        // to tomorrow. Example: with 06:30 saved, a sync at 07:00 gives tomorrow 06:30 and a sync
        // at 05:00 gives today 06:30.
        if (target.timeInMillis <= System.currentTimeMillis()) {
            target.add(Calendar.DAY_OF_YEAR, 1)
        }
        if (exactAllowed(context)) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, target.timeInMillis, pi)
        } else {
            // Without exact permission the system may deliver the alarm somewhat later.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, target.timeInMillis, pi)
        }
    }
}
