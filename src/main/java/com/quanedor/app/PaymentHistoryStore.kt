/*
 * Keeps a per-account SQLite outbox of payment events. record turns one detected payment into a
 * JSON payload keyed by a hashed event id. pending returns the oldest payloads for an account, and
 * acknowledge deletes the event ids the caller hands back. setAccount must run first: record does
 * nothing while the stored account is empty, and pending and acknowledge do nothing unless the
 * caller's account equals the stored one.
 */
package com.quanedor.app

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.math.BigDecimal
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object PaymentHistoryStore {
    private const val PREFS = "yaaran_payment_history_identity"

    @Synchronized fun setAccount(context: Context, account: String) {
        // Any value that is not exactly 36 hex digits or hyphens is stored as empty, which stops
        // recording until a valid account is set.
        val safe = if (account.matches(Regex("[a-fA-F0-9-]{36}"))) account else ""
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("account", safe).apply()
    }

    @Synchronized fun record(context: Context, key: String, posted: Long, amount: String, direction: String, app: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val account = prefs.getString("account", "").orEmpty()
        if (account.isEmpty()) return
        try {
            // Turns rupee text into whole paise, so "1250.5" gives 125050. A third decimal such as
            // "1.234" makes longValueExact throw, and the catch below drops the event silently.
            val paise = BigDecimal(amount).movePointRight(2).longValueExact()
            if (paise <= 0 || paise > 100_000_000_000L) return
            // The device id is created on first use and then reused, so the same notification
            // always hashes to the same event id.
            val device = prefs.getString("device", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("device", it).apply() }
            // Event id: SHA-256 hex over device id, notification key, post time, amount and direction
            val id = MessageDigest.getInstance("SHA-256").digest("$device|$key|$posted|$paise|$direction".toByteArray()).joinToString("") { "%02x".format(it.toInt() and 0xff) }
            val date = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(posted))
            val payload = JSONObject().put("event_id", id).put("amount_paise", paise).put("direction", direction).put("app_name", app).put("occurred_at", date)
            // The (account, event_id) primary key together with CONFLICT_IGNORE turns a repeat of
            // the same notification into a no-op instead of a second row.
            Queue(context).use { it.writableDatabase.insertWithOnConflict("pending", null, ContentValues().apply {
                put("account", account); put("event_id", id); put("payload", payload.toString())
            }, SQLiteDatabase.CONFLICT_IGNORE) }
        } catch (e: Exception) {}
    }

    @Synchronized fun pending(context: Context, account: String): String {
        // Returns "[]" on an account mismatch and on any read or parse error, so those cases look
        // like an empty queue.
        if (account.isEmpty() || context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("account", "") != account) return "[]"
        return try {
            val array = JSONArray()
            Queue(context).use { queue ->
                queue.readableDatabase.query("pending", arrayOf("payload"), "account = ?", arrayOf(account), null, null, "rowid ASC", "100").use { cursor ->
                    while (cursor.moveToNext()) array.put(JSONObject(cursor.getString(0)))
                }
            }
            array.toString()
        } catch (e: Exception) { "[]" }
    }

    @Synchronized fun acknowledge(context: Context, account: String, json: String) {
        if (account.isEmpty() || context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("account", "") != account) return
        try {
            // A list of more than 100 ids is rejected whole, and nothing is deleted.
            val array = JSONArray(json); if (array.length() > 100) return
            Queue(context).use { queue ->
                val db = queue.writableDatabase
                // Because the deletes run in one transaction, a failure part-way leaves every
                // listed row in place.
                db.beginTransaction()
                try {
                    for (i in 0 until array.length()) db.delete("pending", "account = ? AND event_id = ?", arrayOf(account, array.getString(i)))
                    db.setTransactionSuccessful()
                } finally { db.endTransaction() }
            }
        } catch (e: Exception) {}
    }

    private class Queue(context: Context) : SQLiteOpenHelper(context, "yaaran_payment_history.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) = db.execSQL("CREATE TABLE pending (account TEXT NOT NULL, event_id TEXT NOT NULL, payload TEXT NOT NULL, PRIMARY KEY(account, event_id))")
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }
}
