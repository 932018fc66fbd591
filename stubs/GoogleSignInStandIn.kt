// Stand-in for Google's sign-in service (the Credential Manager provider that Google Play services
// brings on a phone), which can't be had here and is not rebuilt. A test lists it in the package's
// services under androidx.credentials.CREDENTIAL_PROVIDER_KEY; for a Sign in with Google request it
// answers a Google ID token credential for one test account, whose token is an unsigned JWT made
// from the request (aud: the server client id, nonce: the request's nonce).
package com.quanedor.stubs

import android.content.Context
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Base64
import java.util.concurrent.Executor
import org.json.JSONObject

class GoogleSignInStandIn(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {
    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>
    ) {
        val option = request.credentialOptions.firstNotNullOfOrNull { runCatching { GetSignInWithGoogleOption.createFrom(it.requestData) }.getOrNull() }
        if (option == null) {
            executor.execute { callback.onError(NoCredentialException()) }
            return
        }
        val encoder = Base64.getUrlEncoder().withoutPadding()
        fun part(json: JSONObject) = encoder.encodeToString(json.toString().toByteArray())
        val payload = JSONObject().put("iss", "https://accounts.google.com").put("aud", option.serverClientId)
            .put("sub", "1000").put("email", ACCOUNT).put("nonce", option.nonce)
        val token = part(JSONObject().put("alg", "none").put("typ", "JWT")) + "." + part(payload) + "."
        val credential = GoogleIdTokenCredential.Builder().setId(ACCOUNT).setIdToken(token).build()
        executor.execute { callback.onResult(GetCredentialResponse(credential)) }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>
    ) {}

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>
    ) {}

    private companion object {
        const val ACCOUNT = "tester@example.com"
    }
}
