/*
 * Robolectric test of the caller-name voice: a ringing phone-state broadcast with the caller's
 * number should start VoiceService with a line naming the saved contact. Contacts go into a
 * provider registered under the contacts authority, and the bridge turns the feature on and
 * configures it.
 */
package com.quanedor.app

import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.provider.ContactsContract
import android.provider.ContactsContract.PhoneLookup
import android.telephony.TelephonyManager
import com.quanedor.stubs.ContactsProviderStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallerTest {
    /**
     * Broadcasts a ringing state with the number and returns the VoiceService start it caused, or
     * null.
     */
    private fun ring(number: String): Pair<String?, String?>? {
        Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
            .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number).broadcast()
        return nextSpoken()
    }

    @Test fun ringingCallFromASavedContactSpeaksTheCallerTemplateWithTheName() {
        Robolectric.setupContentProvider(ContactsProviderStandIn::class.java, ContactsContract.AUTHORITY)
        listOf("+919876543210" to "Asha", "+919812345678" to "Ravi", "+919800000001" to "Meena").forEach { (number, name) ->
            app.contentResolver.insert(ContactsContract.Contacts.CONTENT_URI, ContentValues().apply {
                put(PhoneLookup.NUMBER, number); put(PhoneLookup.DISPLAY_NAME, name)
            })
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        val activity = launch()
        assertNull("off until the dashboard turns it on", ring("+919876543210"))

        // Turning the feature on asks for the phone state and call log permissions together.
        activity.bridge.setCallerNameVoice(true, "no name in it", "hi-IN")
        assertEquals(listOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // A template without {name} is replaced by the default line, and a number written with
        // spaces still matches the stored contact.
        assertEquals("भिड़ू, Asha का फ़ोन आ रहा है!" to "hi-IN", ring("+91 98765 43210"))

        activity.bridge.setCallerNameVoice(true, "{name} is calling", "en-IN")
        assertEquals("Ravi is calling" to "en-IN", ring("+919812345678"))
        // A number not in contacts speaks nothing.
        assertNull(ring("+919999999999"))
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS)
        // Without the contacts permission even a saved number speaks nothing.
        assertNull(ring("+919800000001"))
    }
}
