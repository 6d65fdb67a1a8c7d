/*
 * LOCAL STAND-IN, not app code: the device's Google account picker. Under Robolectric the platform credential
 * service (android.credentials.CredentialManager, API 34+) has no provider and never answers, so this Robolectric
 * shadow (registered for every run in src/test/resources/robolectric.properties) answers for it, the way the
 * picker does for one Google account: getCredential hands back a Google ID token credential for the device's
 * first Google account (AccountManager type com.google; its DISPLAY_NAME_KEY user data is the display name), or
 * TYPE_NO_CREDENTIAL when the device has none; clearCredentialState succeeds. The ID token is the unsigned JWT
 * that the Firebase Auth replacement reads (googleIdToken), since Google's sign-in service can't be had here.
 */
package com.example.stub.credentials

import android.accounts.AccountManager
import android.content.Context
import android.credentials.ClearCredentialStateException
import android.credentials.ClearCredentialStateRequest
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import android.util.Base64
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.UUID
import java.util.concurrent.Executor
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

const val GOOGLE_ACCOUNT_TYPE = "com.google"

/** The account's user data key that holds its display name. */
const val DISPLAY_NAME_KEY = "name"

/** A Google ID token (unsigned JWT) carrying the claims the Firebase Auth replacement reads. */
fun googleIdToken(uid: String, email: String, name: String): String {
    fun part(json: JSONObject) = Base64.encodeToString(
        json.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
    )
    val header = JSONObject().put("alg", "RS256").put("typ", "JWT")
    val payload = JSONObject().put("sub", uid).put("email", email).put("name", name)
        .put("email_verified", true).put("iss", "https://accounts.google.com")
    // The third segment is a fixed string rather than an RS256 signature over the first two,
    // unlike a Google-issued token, so only a reader that skips signature checks accepts it.
    return "${part(header)}.${part(payload)}.c2lnbmF0dXJl"
}

@Implements(value = CredentialManager::class, minSdk = 34)
open class ShadowCredentialManager {
    @Implementation
    protected fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val accounts = AccountManager.get(context)
        // No picker is shown and the request's options and cancellation signal are ignored: the
        // first Google account is returned at once, unlike the platform service, which lets the
        // user choose and honours cancellation.
        val account = accounts.getAccountsByType(GOOGLE_ACCOUNT_TYPE).firstOrNull() ?: return executor.execute {
            callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No Google account"))
        }
        val email = account.name
        val name = accounts.getUserData(account, DISPLAY_NAME_KEY) ?: email.substringBefore('@')
        // The account's Google subject stays the same for each sign-in, as Google's does.
        val uid = UUID.nameUUIDFromBytes(email.lowercase().toByteArray()).toString()
        val google = GoogleIdTokenCredential.Builder().setId(email).setDisplayName(name)
            .setIdToken(googleIdToken(uid, email, name)).build()
        executor.execute { callback.onResult(GetCredentialResponse(Credential(google.type, google.data))) }
    }

    @Implementation
    protected fun clearCredentialState(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<Void, ClearCredentialStateException>,
    ) = executor.execute { callback.onResult(null) }
}
