/*
 * Robolectric test of the bridge's startGoogleSignIn. It makes the credentials library find a
 * provider declared for the app. It then checks, from the JavaScript the WebView was asked to
 * evaluate, that a token is only handed back on the auth page and for a well-formed request id.
 */
package com.quanedor.app

import android.content.pm.ServiceInfo
import android.os.Bundle
import com.quanedor.stubs.GoogleSignInStandIn
import java.util.Base64
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowServiceManager

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @Test fun signInOnTheAuthPageHandsTheTokenBackToThePage() {
        // The device's part: no framework credential service, and Google's provider listed for the app.
        ShadowServiceManager.setServiceAvailability("credential", false)
        shadowOf(app.packageManager).addOrUpdateService(ServiceInfo().apply {
            packageName = app.packageName
            name = "com.quanedor.stubs.GoogleSignInService"
            // This metadata key is how the credentials library finds the provider class listed for
            // the service.
            metaData = Bundle().apply { putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", GoogleSignInStandIn::class.java.name) }
        })
        val activity = launch()
        val web = shadowOf(activity.webView)
        val requestId = "0123abcd-0000-4000-8000-00000000abcd"
        val nonce = "ab".repeat(32)
        activity.bridge.startGoogleSignIn(requestId, nonce)
        ShadowLooper.idleMainLooper()
        assertNull("not on /auth", web.lastEvaluatedJavascript)

        activity.webView.loadUrl("https://www.paysound.example/auth")
        // The upper-case request id is refused, so no script runs.
        activity.bridge.startGoogleSignIn("0123ABCD-0000-4000-8000-00000000ABCD", nonce)
        ShadowLooper.idleMainLooper()
        assertNull(web.lastEvaluatedJavascript)
        activity.bridge.startGoogleSignIn(requestId, nonce)
        ShadowLooper.idleMainLooper()

        val js = web.lastEvaluatedJavascript
        assertEquals("window.dispatchEvent(new CustomEvent('yaaran-google-sign-in',{detail:JSON.parse(", js.substringBefore("\""))
        // The event detail is passed as a JSON string literal: JSONTokener unquotes it, and
        // JSONObject parses the object inside.
        val detail = JSONObject(JSONTokener(js.substringAfter("JSON.parse(").substringBeforeLast(")})")).nextValue() as String)
        assertEquals(requestId, detail.getString("requestId"))
        // The token's second dot-separated part is base64url JSON whose nonce must equal the one
        // sent.
        val payload = JSONObject(String(Base64.getUrlDecoder().decode(detail.getString("token").split(".")[1])))
        assertEquals(nonce, payload.getString("nonce"))
    }
}
