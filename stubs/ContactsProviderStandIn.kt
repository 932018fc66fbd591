// Stand-in for the phone's contacts provider, which can't be had under Robolectric: a test registers
// it for the contacts authority, saves contacts with insert (PhoneLookup.NUMBER, PhoneLookup.DISPLAY_NAME),
// and it answers ContactsContract.PhoneLookup queries from them, matching numbers as the phone does.
package com.quanedor.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract.PhoneLookup
import android.telephony.PhoneNumberUtils

class ContactsProviderStandIn : ContentProvider() {
    private val contacts = mutableListOf<Pair<String, String>>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        contacts += values!!.getAsString(PhoneLookup.NUMBER) to values.getAsString(PhoneLookup.DISPLAY_NAME)
        return uri
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val columns = projection ?: arrayOf(PhoneLookup.DISPLAY_NAME)
        val cursor = MatrixCursor(columns)
        val number = uri.lastPathSegment.orEmpty()
        contacts.filter { PhoneNumberUtils.compare(it.first, number) }
            .forEach { (_, name) -> cursor.addRow(columns.map { if (it == PhoneLookup.DISPLAY_NAME) name else null }) }
        return cursor
    }

    override fun getType(uri: Uri): String? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
}
