/*
 * Watches notifications from the payment apps listed in VoiceConfig and classifies each as credit
 * or debit from its title and text. It then pulls out the rupee amount, queues the event in
 * PaymentHistoryStore and asks VoiceService to speak a phrase. Recording happens before the
 * debit-alert setting and the five-second repeat check are applied. As a result, silenced or
 * repeated alerts are still queued, and the store's event id deduplicates them.
 */
package com.quanedor.app

import android.app.Notification
import android.content.Intent
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import androidx.core.content.ContextCompat
import java.util.Locale

class PaymentNotificationListener : NotificationListenerService() {
    /**
     * Captures the number after ₹, Rs or INR, allowing commas and up to two decimals. For example,
     * "Rs. 1,250.5" captures "1,250.5".
     */
    private val amountRegex = Regex("(?:₹|Rs\\.?|INR)\\s*([0-9][0-9,]*(?:\\.[0-9]{1,2})?)", RegexOption.IGNORE_CASE)
    private val creditRegex = Regex("\\breceived\\b|\\bcredited\\b|\\bpaid you\\b|\\bsent you\\b|\\badded\\b|प्राप्त|मिले|जमा", RegexOption.IGNORE_CASE)
    private val debitRegex = Regex("\\byou paid\\b|\\bpaid\\b.{0,80}?\\bto\\b|\\bsent\\b.{0,80}?\\bto\\b|\\bpayment\\b.{0,80}?\\bto\\b|\\btransferred\\b|\\bdebit(?:ed)?\\b|भेजे|कट गए|कटे|डेबिट", RegexOption.IGNORE_CASE)
    private var lastKey = ""
    private var lastTime = 0L

    override fun onCreate() {
        super.onCreate(); DailySummaryScheduler.sync(this)
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val app = VoiceConfig.SUPPORTED_APPS[sbn.packageName] ?: return
        val extras = sbn.notification.extras
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()
        val text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty()
        val big = extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString().orEmpty()
        val body = "$title $text $big"; val lower = body.lowercase(Locale.ROOT)
        val isCredit = creditRegex.containsMatchIn(lower)
        // Credit wins: text that matches both patterns is treated as a credit.
        val isDebit = !isCredit && debitRegex.containsMatchIn(lower)
        val debitEnabled = getSharedPreferences("yaaran_voice_prefs", MODE_PRIVATE).getBoolean("debit_alert_enabled", VoiceConfig.IS_DEBIT_ALERT_ENABLED)
        if (!isCredit && !isDebit) return
        // Commas are stripped and a trailing ".00" is dropped, so "₹1,500.00" becomes "1500". A
        // notification with no currency amount is ignored.
        val amount = amountRegex.find(body)?.groupValues?.get(1)?.replace(",", "")?.removeSuffix(".00") ?: return
        PaymentHistoryStore.record(this, sbn.key, sbn.postTime, amount, if (isDebit) "debit" else "credit", app)
        if (isDebit && !debitEnabled) return
        val key = "${sbn.packageName}$amount$isDebit"; val now = System.currentTimeMillis()
        // The same package, amount and direction within 5 s counts as a repost and is not spoken
        // again. Only the latest alert is remembered.
        if (key == lastKey && now - lastTime < 5_000) return
        lastKey = key; lastTime = now
        if (isCredit) DailySummaryStore.recordCredit(this, amount)
        speak(if (isDebit) VoiceConfig.debitPhrase(amount, app) else VoiceConfig.phrase(amount, app), if (isDebit) VoiceConfig.DEBIT_LOCALE else VoiceConfig.LOCALE)
    }

    private fun speak(text: String, locale: String) {
        val intent = Intent(this, VoiceService::class.java).putExtra("text", text).putExtra("locale", locale)
        // startForegroundService requires VoiceService to call startForeground soon after it
        // starts.
        ContextCompat.startForegroundService(this, intent)
    }
}
