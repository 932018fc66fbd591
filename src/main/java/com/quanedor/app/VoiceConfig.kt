/*
 * Holds fixed speech settings: Hindi phrase templates with placeholders, locale tags, rate and
 * pitch values, and feature defaults. It also holds the package-to-name map of the payment apps
 * whose notifications are handled.
 */
package com.quanedor.app

object VoiceConfig {
    const val TEMPLATE = "भिड़ू ₹{amount} पेमेंट आ गया!"
    const val LOCALE = "hi-IN"
    const val SPEECH_RATE = 0.95f
    const val PITCH = 1.05f
    const val VOICE_RATE = 0.95f
    const val VOICE_PITCH = 1.05f
    const val SELECTED_VOICE_ID = "priya"
    const val VOICE_GENDER = "female"
    const val DEBIT_TEMPLATE = "भिड़ू ₹{amount} कट गया रे!"
    const val DEBIT_LOCALE = "hi-IN"
    const val CALLER_TEMPLATE = "भिड़ू, {name} का फ़ोन आ रहा है!"
    const val CALLER_LOCALE = "hi-IN"
    const val DAILY_SUMMARY_TEMPLATE = "भिड़ू, आज दिनभर में कुल {amount} रुपये प्राप्त हुए!"
    const val IS_MUTED = false
/**
 * Default for the debit_alert_enabled preference, used by the listener when that preference has
 * never been set.
 */
const val IS_DEBIT_ALERT_ENABLED = false
    const val IS_DAILY_SUMMARY_ENABLED = true
    const val IS_CALLER_NAME_ENABLED = false
    /**
     * Keys are Android package names, and notifications from any package not listed here are
     * ignored. Each value is the display name passed to phrase and debitPhrase.
     */
    val SUPPORTED_APPS = mapOf("net.one97.paytm" to "Paytm", "com.phonepe.app" to "PhonePe", "com.google.android.apps.nbu.paisa.user" to "Google Pay", "in.org.npci.upiapp" to "BHIM", "com.naviapp" to "Navi", "com.bharatpe.app" to "BharatPe", "com.dreamplug.androidapp" to "CRED", "in.amazon.mShop.android.shopping" to "Amazon Pay", "com.whatsapp" to "WhatsApp Pay", "com.paytm.business" to "Paytm for Business", "com.phonepe.app.business" to "PhonePe Business", "com.google.android.apps.nbu.paisa.merchant" to "Google Pay Business", "com.mobikwik_new" to "MobiKwik", "com.myairtelapp" to "Airtel Thanks", "com.jio.myjio" to "JioPay", "com.tatadigital.tcp" to "Tata Neu", "money.super" to "Super.money", "org.slice" to "Slice", "com.freecharge.android" to "Freecharge")
    /**
     * The amount text is inserted exactly as given, so "500" is spoken as ₹500. The {app}
     * replacement only changes a template that contains that placeholder.
     */
    fun phrase(amount: String, app: String) = TEMPLATE.replace("{amount}", amount).replace("{app}", app)
    fun debitPhrase(amount: String, app: String) = DEBIT_TEMPLATE.replace("{amount}", amount).replace("{app}", app)
}
