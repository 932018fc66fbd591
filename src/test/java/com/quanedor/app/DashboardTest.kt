/*
 * Robolectric tests of MainActivity's WebView handling. They call the activity's WebViewClient and
 * WebChromeClient directly with a hand-made WebResourceRequest. They check when the
 * AndroidVoiceBridge interface is present and which URLs leave the WebView for another app or are
 * blocked. They also check how the back press, the file chooser, the device id and the audio
 * output reach the page.
 */
package com.quanedor.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.provider.Settings
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    /**
     * Only the URL and the main-frame flag vary; the other members return fixed values.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test fun navigationKeepsTheBridgeOnTheTrustedHostOpensPaymentAppsAndGoesBack() {
        val activity = launch()
        val web = activity.webView
        val shadow = shadowOf(web)
        // Returns what shouldOverrideUrlLoading returns: false lets the WebView load the URL
        // itself, and true means the activity dealt with it.
        fun go(url: String, mainFrame: Boolean = true) = shadow.webViewClient.shouldOverrideUrlLoading(web, request(url, mainFrame))

        // A subframe on another host is loaded but leaves the bridge in place.
        assertFalse(go("https://evil.example/frame", mainFrame = false))
        assertNotNull(shadow.getJavascriptInterface("AndroidVoiceBridge"))
        // A main-frame load on another host removes the bridge.
        assertFalse(go("https://evil.example/"))
        assertNull(shadow.getJavascriptInterface("AndroidVoiceBridge"))
        // The same host without the www prefix counts as the dashboard and adds the bridge back.
        assertFalse(go("https://paysound.example/settings"))
        assertNotNull(shadow.getJavascriptInterface("AndroidVoiceBridge"))
        // A non-default port does not count as the dashboard, so the bridge is removed.
        assertFalse(go("https://paysound.example:8443/"))
        assertNull(shadow.getJavascriptInterface("AndroidVoiceBridge"))
        // Returning to the dashboard through onPageStarted restores the bridge.
        shadow.webViewClient.onPageStarted(web, "https://www.paysound.example/", null) // Back to the dashboard
        assertNotNull(shadow.getJavascriptInterface("AndroidVoiceBridge"))

        // A upi: link is handed to another app as an ACTION_VIEW intent with the same URI.
        assertTrue(go("upi://pay?pa=shop@upi&am=10"))
        val upi = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "upi://pay?pa=shop@upi&am=10", upi.action to upi.dataString)
        // An intent: URI is parsed; the test expects its package kept, its component removed and
        // the browsable category added.
        assertTrue(go("intent://pay?pa=shop@upi#Intent;scheme=upi;package=com.example.pay;component=com.quanedor.app/.MainActivity;end"))
        val pay = shadowOf(activity).nextStartedActivity
        assertEquals(listOf("upi://pay?pa=shop@upi", "com.example.pay", null, true), listOf(pay.dataString, pay.`package`, pay.component, pay.hasCategory(Intent.CATEGORY_BROWSABLE)))
        // Other schemes are swallowed: true is returned and no activity starts.
        assertTrue(go("file:///sdcard/secret"))
        assertTrue(go("ftp://paysound.example/"))
        assertNull(shadowOf(activity).nextStartedActivity)

        shadow.pushEntryToHistory("https://www.paysound.example")
        shadow.pushEntryToHistory("https://www.paysound.example/history")
        shadow.webViewClient.doUpdateVisitedHistory(web, "https://www.paysound.example/history", false)
        // Lets work posted by the history update run before the back press.
        ShadowLooper.idleMainLooper()
        activity.onBackPressedDispatcher.onBackPressed()
        // With history behind the current page, back goes back in the WebView once instead of
        // leaving the activity.
        assertEquals(1, shadow.goBackInvocations)
    }

    @Test fun fileInputOpensThePhotoPickerAndHandsThePickedPhotoToThePage() {
        val activity = launch()
        var picked: Array<Uri>? = null
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            // The empty accept type is skipped, and image/png becomes the picker's type.
            override fun getAcceptTypes() = arrayOf("", "image/png")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        assertTrue(shadowOf(activity.webView).webChromeClient.onShowFileChooser(activity.webView, { picked = it }, params))
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT to "image/png", picker.action to picker.type)
        val photo = Uri.parse("content://media/external/images/1")
        // An OK result with data reaches the page's callback as a one-element array.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(photo))
        assertArrayEquals(arrayOf(photo), picked)
    }

    @Test fun deviceIdIsTheAndroidIdOrAStoredRandomOneAndAudioOutputFollowsBluetooth() {
        val bridge = launch().bridge
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "1a2b3c4d5e6f7a8b")
        assertEquals("1a2b3c4d5e6f7a8b", bridge.getDeviceId())
        // For this value the bridge does not return ANDROID_ID but a 36-character id of its own.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        val stored = bridge.getDeviceId()
        assertNotEquals("9774d56d682e549c", stored)
        assertEquals(36, stored.length)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, null)
        // With no ANDROID_ID the same id comes back, so it is kept across calls.
        assertEquals(stored, bridge.getDeviceId())

        assertEquals("phone", bridge.getAudioOutput())
        val audio = shadowOf(app.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
        // Adding an A2DP output device switches the reported output.
        audio.addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build(), false)
        assertEquals("bluetooth", bridge.getAudioOutput())
    }
}
