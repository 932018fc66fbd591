package com.quanedor.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Handles the 10 PM alarm: speaks today's summary, then schedules the next one.
 * Any other broadcast just re-syncs the schedule with the current settings.
 */
class DailySummaryReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION_DAILY_SUMMARY = "com.quanedor.app.DAILY_SUMMARY"
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == ACTION_DAILY_SUMMARY) {
            // The alarm is one-shot, so it must be re-armed after speaking.
            DailySummaryStore.speakToday(context)
            DailySummaryScheduler.scheduleNext(context)
        } else {
            // Other actions only re-sync and never speak.
            DailySummaryScheduler.sync(context)
        }
    }
}
