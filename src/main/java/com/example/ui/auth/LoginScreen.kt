package com.example.ui.auth

import android.content.Context
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.example.R
import com.example.data.model.StrangerServiceCatalog
import com.example.ui.theme.amberGold
import com.example.ui.theme.neonCyan
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.Firebase
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.auth
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

/** True when the default FirebaseApp exists or can be set up from the app's resource settings. */
fun isFirebaseConfigured(context: Context): Boolean = runCatching {
    FirebaseApp.getApps(context).isNotEmpty() || FirebaseApp.initializeApp(context) != null
}.getOrDefault(false)

/** Signs out of Firebase Auth, then has Credential Manager forget the chosen Google account. */
fun signOutClient(context: Context, credentialManager: CredentialManager, coroutineScope: CoroutineScope) {
    Firebase.auth.signOut()
    coroutineScope.launch {
        try {
            // The shell that owns the scope leaves as soon as nobody is signed in; the clear still finishes.
            withContext(NonCancellable) { credentialManager.clearCredentialState(ClearCredentialStateRequest()) }
        } catch (e: ClearCredentialException) {
            Log.w("SignOut", "Clearing the credential state failed for ${context.packageName}", e)
        }
    }
}

@Composable
fun LoginScreen(onSignedIn: () -> Unit) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val firebaseReady = remember(context) { isFirebaseConfigured(context) }
    var signingIn by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(24.dp)
            .testTag("login_screen"),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = StrangerServiceCatalog.COMPANY_NAME,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            color = neonCyan,
        )
        Text(
            text = StrangerServiceCatalog.TAGLINE,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        when {
            !firebaseReady -> Text(
                text = "Sign-in is unavailable: Firebase is not configured for this build.",
                color = amberGold,
                textAlign = TextAlign.Center,
                modifier = Modifier.testTag("login_firebase_missing"),
            )
            signingIn -> CircularProgressIndicator(color = neonCyan, modifier = Modifier.testTag("login_progress"))
            else -> Button(
                onClick = {
                    errorMessage = null
                    signingIn = true
                    coroutineScope.launch {
                        errorMessage = signInWithGoogle(context)
                        signingIn = false
                        if (errorMessage == null) onSignedIn()
                    }
                },
                modifier = Modifier.testTag("google_sign_in_button"),
            ) {
                Text("Sign in with Google")
            }
        }
        errorMessage?.let {
            Text(
                text = it,
                color = MaterialTheme.colorScheme.error,
                textAlign = TextAlign.Center,
                modifier = Modifier.testTag("login_error"),
            )
        }
    }
}

/** Google ID token from Credential Manager, then Firebase Auth; null on success, else a readable message. */
private suspend fun signInWithGoogle(activityContext: Context): String? = try {
    val googleIdOption = GetGoogleIdOption.Builder()
        .setServerClientId(activityContext.getString(R.string.default_web_client_id))
        .setFilterByAuthorizedAccounts(false)
        .build()
    val request = GetCredentialRequest.Builder().addCredentialOption(googleIdOption).build()
    val credential = CredentialManager.create(activityContext).getCredential(activityContext, request).credential
    val idToken = GoogleIdTokenCredential.createFrom(credential.data).idToken
    Firebase.auth.signInWithCredential(GoogleAuthProvider.getCredential(idToken, null)).await()
    null
} catch (e: CancellationException) {
    throw e
} catch (e: GetCredentialCancellationException) {
    "Sign-in was cancelled."
} catch (e: NoCredentialException) {
    "No Google account is available on this device. Add one and try again."
} catch (e: GetCredentialException) {
    "Google sign-in failed: ${e.message ?: e.type}"
} catch (e: Exception) {
    "Sign-in failed: ${e.message ?: e.javaClass.simpleName}"
}
