/*
 * Runs Google sign-in through Credential Manager and reports the outcome as a JSON object tagged
 * with the caller's requestId. It asks for a Sign in with Google credential bound to the given
 * nonce and, on success, stores the ID token under "token". Cancellation sets "cancelled", while
 * an unexpected credential type and any other exception set distinct error codes, so callers
 * receive a result instead of an exception.
 */
package com.quanedor.app

import android.app.Activity

import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

import org.json.JSONObject

object NativeGoogleAuth {
    suspend fun signIn(activity: Activity, requestId: String, nonce: String): JSONObject {
        val result = JSONObject().put("requestId", requestId)
        return try {
            val option = GetSignInWithGoogleOption.Builder(
                "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"
            )
                .setNonce(nonce)
                .build()
            val request = GetCredentialRequest.Builder()
                .addCredentialOption(option)
                .build()
            // Suspends until the user completes or dismisses the credential UI shown over the
            // activity.
            val response = CredentialManager.create(activity).getCredential(activity, request)
            val credential = response.credential
            if (
                credential is CustomCredential &&
                credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
            ) {
                val idToken = GoogleIdTokenCredential.createFrom(credential.data).idToken
                result.put("token", idToken)
            } else {
                result.put("error", "unsupported_credential")
            }
            result
        } catch (_: GetCredentialCancellationException) {
            result.put("cancelled", true)
        } catch (_: Exception) {
            result.put("error", "google_sign_in_failed")
        }
    }
}
