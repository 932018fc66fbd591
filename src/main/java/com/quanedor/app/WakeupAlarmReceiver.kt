package com.quanedor.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

/**
 * Handles the wake-up alarm: speaks the template with the user's name, then arms the next day.
 * Any other broadcast just re-syncs the schedule with the current settings.
 */
class WakeupAlarmReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION_WAKEUP_ALARM = "com.quanedor.app.WAKEUP_ALARM"
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == ACTION_WAKEUP_ALARM && WakeupAlarmScheduler.isEnabled(context)) {
            ContextCompat.startForegroundService(
                context,
                Intent(context, VoiceService::class.java)
                    .putExtra("text", WakeupAlarmScheduler.text(context))
                    .putExtra("locale", "hi-IN")
            )
        }
        // The alarm is one-shot; sync arms the next one (tomorrow, once the time has passed).
        WakeupAlarmScheduler.sync(context)
    }
}
