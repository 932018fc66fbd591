/*
 * Speaks the name of an incoming caller: on a ringing phone-state broadcast it finds the number's
 * contact name and starts VoiceService in the foreground with a sentence built from a stored
 * template and locale. One private SharedPreferences file holds the on/off switch, template and
 * locale; save writes all three and isEnabled and onReceive read them. A companion pair of last
 * number and time, shared by every receiver instance in the process, suppresses repeated ringing
 * broadcasts.
 */
package com.quanedor.app

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat

class CallerNameReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (!isEnabled(context)) return
        // Only the RINGING state goes on; idle, off-hook or a missing state extra end here.
        if (intent.getStringExtra(TelephonyManager.EXTRA_STATE) != TelephonyManager.EXTRA_STATE_RINGING) return
        val number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER) ?: return

        // Ignore a repeated RINGING broadcast for the same number within 15s.
        val now = System.currentTimeMillis()
        // Example: the same number at t=0 and t=9000 ms is skipped, at t=16000 it is spoken again.
        // The window is recorded before the lookup, so a failed lookup still blocks repeats.
        if (number == lastNumber && now - lastTime < 15_000) return
        lastNumber = number
        lastTime = now

        // No permission, no match or a blank name means nothing is spoken.
        val name = lookupName(context, number) ?: return

        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val template = prefs.getString("caller_template", null)
            ?: VoiceConfig.CALLER_TEMPLATE
        val locale = prefs.getString("caller_locale", null) ?: VoiceConfig.CALLER_LOCALE
        // A stored template without {name} is replaced by the default one, so the name is always
        // included.
        val text = if (template.contains("{name}")) template.replace("{name}", name)
        else VoiceConfig.CALLER_TEMPLATE.replace("{name}", name)

        val svc = Intent(context, VoiceService::class.java)
            .putExtra("text", text)
            .putExtra("locale", locale)
        // A foreground-service start is used so the service can be started from this background
        // receiver; VoiceService must then promote itself promptly.
        ContextCompat.startForegroundService(context, svc)
    }

    companion object {
        private const val PREFS = "yaaran_voice_prefs"
        /**
         * Process-wide and lost when the process dies, so deduplication resets after that.
         */
        private var lastNumber = ""
        private var lastTime = 0L

        fun isEnabled(context: Context): Boolean =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean("caller_name_enabled", VoiceConfig.IS_CALLER_NAME_ENABLED)

        fun save(context: Context, enabled: Boolean, template: String, locale: String) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("caller_name_enabled", enabled)
                .putString("caller_template", template)
                .putString("caller_locale", locale)
                .apply()
        }

        /**
         * Returns null instead of querying when READ_CONTACTS is not granted.
         */
        fun lookupName(context: Context, number: String): String? {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED
            ) return null
            // The number is URI-encoded so characters such as '+' or '#' stay inside the path
            // segment.
            val uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number)
            )
            context.contentResolver.query(
                uri,
                arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME),
                null, null, null
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // Only the first matching row is used.
                    return cursor.getString(0)?.takeIf { it.isNotBlank() }
                }
            }
            return null
        }
    }
}
