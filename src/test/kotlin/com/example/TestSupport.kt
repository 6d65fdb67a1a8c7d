/*
 * Gives tests blocking access to sign-in and server data: each helper wraps a Firebase task in
 * runBlocking and await, so a test reads straight through. signIn and signOut act on the default
 * FirebaseAuth instance. seed writes documents, while doc and query read with Source.SERVER, so
 * they see the server's copy rather than the local cache.
 */
package com.example

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.onNodeWithTag
import androidx.test.core.app.ApplicationProvider
import com.example.stub.credentials.googleIdToken
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import java.util.concurrent.atomic.AtomicInteger

/**
 * Test helpers: a Google account signed in through the Firebase Auth replacement (as the Credential Manager
 * would hand the app an ID token), and the "server's" documents in the Firestore replacement.
 */
object TestSupport {
    /**
     * Numbers the default e-mails, so each call in a run gets a different one even when nanoTime
     * repeats.
     */
    private val counter = AtomicInteger()

    /**
     * Signs out whoever is signed in, then signs a fresh Google account in. The default FirebaseApp is set up from
     * the app's resources first, as the login screen does, for tests that drive the repositories directly.
     */
    fun signIn(
        email: String = "client${counter.incrementAndGet()}-${System.nanoTime()}@example.com",
        name: String = "Test Client",
        uid: String = "uid-${System.nanoTime()}"
    ): FirebaseUser = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Runs only when no app exists yet, so a later call does not create the default
        // FirebaseApp again.
        if (FirebaseApp.getApps(context).isEmpty()) FirebaseApp.initializeApp(context)
        val auth = FirebaseAuth.getInstance()
        // Signed out first, so the new credential replaces any user left from an earlier call.
        auth.signOut()
        // The ID token is built from uid, email and name, with no access token. user!! throws if
        // the result carries no user.
        auth.signInWithCredential(GoogleAuthProvider.getCredential(googleIdToken(uid, email, name), null))
            .await().user!!
    }

    fun signOut() = FirebaseAuth.getInstance().signOut()

    fun db(): FirebaseFirestore = FirebaseFirestore.getInstance()

    /** Writes a document as the server would have it. */
    fun seed(collection: String, id: String, data: Map<String, Any?>) = runBlocking {
        // set without merge replaces the whole document, so fields left out of data are removed.
        db().collection(collection).document(id).set(data).await()
    }

    fun doc(collection: String, id: String): DocumentSnapshot = runBlocking {
        // Source.SERVER fails, rather than falling back to the cache, when the server cannot be
        // reached.
        db().collection(collection).document(id).get(Source.SERVER).await()
    }

    /** All documents of a collection whose [field] equals [value], mapped to [type]. */
    fun <T> query(collection: String, field: String, value: Any, type: Class<T>): List<T> = runBlocking {
        db().collection(collection).whereEqualTo(field, value).get(Source.SERVER).await().toObjects(type)
    }
}

/** What the text field tagged [tag] holds. */
fun SemanticsNodeInteractionsProvider.editedText(tag: String): String =
    onNodeWithTag(tag).fetchSemanticsNode().config[SemanticsProperties.EditableText].text
