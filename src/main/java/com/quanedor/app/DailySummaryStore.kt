/*
 * Keeps a running credit total per calendar day in shared preferences and can announce it aloud.
 * recordCredit adds an amount to today's total, logs it and purges keys from earlier days in the
 * same edit. speakToday reads that day's total and, if the summary switch is on and the total is
 * positive, starts VoiceService with a Hindi text. The switch lives in a different preferences
 * file from the totals.
 */
package com.quanedor.app

import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DailySummaryStore {
    private const val PREFS = "yaaran_voice_daily_sales"
    private const val TOTAL_PREFIX = "credit_total_"
    private const val LOG_PREFIX = "credit_log_"

    /**
     * Formats the local date as year-month-day with US digits so keys stay stable; recording and
     * speaking share a key only on the same day.
     */
    private fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    fun isEnabled(context: Context): Boolean = context.getSharedPreferences("yaaran_voice_prefs", Context.MODE_PRIVATE)
        .getBoolean("daily_summary_enabled", VoiceConfig.IS_DAILY_SUMMARY_ENABLED)

    fun setEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences("yaaran_voice_prefs", Context.MODE_PRIVATE)
            .edit().putBoolean("daily_summary_enabled", enabled).apply()
    }

    fun recordCredit(context: Context, amount: String) {
        // Non-numeric amounts are silently ignored; the log keeps the raw string, not the parsed
        // value.
        val parsed = amount.toBigDecimalOrNull() ?: return
        val day = today()
        val totalKey = TOTAL_PREFIX + day
        val logKey = LOG_PREFIX + day
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing or unparsable stored total counts as zero.
        val current = prefs.getString(totalKey, "0")?.toBigDecimalOrNull() ?: BigDecimal.ZERO
        val log = prefs.getStringSet(logKey, emptySet())?.toMutableSet() ?: mutableSetOf()
        // Entries live in a set, so the millisecond timestamp keeps repeated equal amounts from
        // collapsing into one unless recorded in the same millisecond.
        log.add("${System.currentTimeMillis()}|$day|$amount")
        val editor = prefs.edit()
        // Drop totals and logs left over from previous days
        prefs.all.keys
            .filter { (it.startsWith(TOTAL_PREFIX) || it.startsWith(LOG_PREFIX)) && !it.endsWith(day) }
            .forEach { editor.remove(it) }
        editor
            .putString(totalKey, current.add(parsed).stripTrailingZeros().toPlainString())
            .putStringSet(logKey, log)
            .apply()
    }

    fun speakToday(context: Context) {
        if (!isEnabled(context)) return
        val day = today()
        val total = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(TOTAL_PREFIX + day, "0")?.toBigDecimalOrNull() ?: BigDecimal.ZERO
        // Zero or negative totals, including days with no credits, produce no speech.
        if (total <= BigDecimal.ZERO) return
        // The {amount} placeholder is replaced by the total in plain, trailing-zero-free form.
        val text = "\u092d\u093f\u0921\u093c\u0942, \u0906\u091c \u0926\u093f\u0928\u092d\u0930 \u092e\u0947\u0902 \u0915\u0941\u0932 {amount} \u0930\u0941\u092a\u092f\u0947 \u092a\u094d\u0930\u093e\u092a\u094d\u0924 \u0939\u0941\u090f!"
            .replace("{amount}", total.stripTrailingZeros().toPlainString())
        // Started as a foreground service so it can run when the app is not in front.
        ContextCompat.startForegroundService(
            context,
            Intent(context, VoiceService::class.java)
                .putExtra("text", text)
                .putExtra("locale", "hi-IN")
        )
    }
}
