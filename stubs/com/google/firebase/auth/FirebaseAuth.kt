// Local in-memory stand-in for the Firebase Authentication SDK and its server (the real SDK is not available here):
// Google sign-in reads the user from the Google ID token's claims; state listeners are called synchronously.
package com.google.firebase.auth

import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import com.google.firebase.FirebaseException
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

val Firebase.auth: FirebaseAuth
    get() = FirebaseAuth.getInstance()

class FirebaseAuth private constructor() {
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    private val listeners = CopyOnWriteArrayList<AuthStateListener>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    /** Called now with the current state, then on each sign-in and sign-out. */
    fun addAuthStateListener(listener: AuthStateListener) {
        listeners += listener
        listener.onAuthStateChanged(this)
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners -= listener
    }

    /** Signs in the account named by a Google credential's ID token (a JWT carrying sub, email, name, email_verified). */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val user = try {
            val idToken = requireNotNull(credential.idToken) { "no ID token" }
            val parts = idToken.split('.')
            require(parts.size == 3) { "not a JWT" }
            // Only the payload is decoded. The real SDK has its server check the token's
            // signature, issuer, audience and expiry, but here any three-part token whose payload
            // has a subject signs in.
            val claims = JSONObject(String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)))
            val uid = claims.optString("sub")
            require(uid.isNotBlank()) { "no subject" }
            FirebaseUser(
                uid = uid,
                email = claims.optString("email").ifBlank { null },
                displayName = claims.optString("name").ifBlank { null },
                isEmailVerified = claims.optBoolean("email_verified"),
                idToken = idToken
            )
        } catch (e: Exception) {
            return Tasks.forException(FirebaseException("The supplied auth credential is malformed or has expired (${e.message}).", e))
        }
        currentUser = user
        listeners.forEach { it.onAuthStateChanged(this) }
        return Tasks.forResult(AuthResult(user))
    }

    fun signOut() {
        currentUser = null
        listeners.forEach { it.onAuthStateChanged(this) }
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class AuthResult internal constructor(val user: FirebaseUser?)

class AuthCredential internal constructor(val provider: String, internal val idToken: String?, internal val accessToken: String?)

object GoogleAuthProvider {
    const val PROVIDER_ID = "google.com"

    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential(PROVIDER_ID, idToken, accessToken)
}

interface UserInfo {
    val uid: String
    val providerId: String
    val email: String?
    val displayName: String?
}

class GetTokenResult internal constructor(val token: String?)

open class FirebaseUser internal constructor(
    override val uid: String,
    override val email: String?,
    override val displayName: String?,
    val isEmailVerified: Boolean,
    private val idToken: String
) : UserInfo {
    override val providerId: String get() = "firebase"

    val tenantId: String? get() = null

    /** The one linked provider: the Google account signed in with. */
    val providerData: List<UserInfo>
        get() = listOf(object : UserInfo {
            override val uid = this@FirebaseUser.uid
            override val providerId = GoogleAuthProvider.PROVIDER_ID
            override val email = this@FirebaseUser.email
            override val displayName = this@FirebaseUser.displayName
        })

    /**
     * Hands back the Google token that was used to sign in. The real SDK returns a Firebase-issued
     * ID token, and refreshes it when forceRefresh is true.
     */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = Tasks.forResult(GetTokenResult(idToken))

    /** The in-memory server holds no newer profile than the one signed in with. */
    fun reload(): Task<Void> = Tasks.forResult(null)
}
