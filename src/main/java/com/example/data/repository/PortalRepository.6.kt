package com.example.data.repository

import com.example.data.firebase.OperationType
import com.example.data.firebase.handleFirestoreError
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.tasks.await

class PortalRepository {
    private val db = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()
    private val profileSyncMutex = Mutex()

    // Stores the client's FCM token and notification preference, creating the client
    // document when it does not exist yet. Runs under the profile sync lock.
    suspend fun syncFcmToken(userId: String, fcmToken: String?, notificationsEnabled: Boolean): Result<Unit> {
        // The lock keeps the read-then-create/update steps of concurrent calls on this repository
        // instance from interleaving, so two callers cannot both see a missing document and both
        // create it.
        profileSyncMutex.withLock {
            return try {
                val currentUid = requireUserId()
                if (currentUid != userId) {
                    // error() throws IllegalStateException, which the general catch below turns
                    // into a failure result.
                    error("Authenticated user mismatch")
                }

                // A token that is null or blank after trimming is never written, so the stored
                // fcmToken stays as it was. Longer tokens are cut to 512 characters.
                val normalizedToken = fcmToken?.trim()?.take(512)
                val docRef = db.collection("clients").document(currentUid)
                val doc = docRef.get().await()

                if (!doc.exists()) {
                    val firebaseUser = auth.currentUser
                    val displayName = firebaseUser?.displayName?.takeIf { it.isNotBlank() } ?: "Portal Client"
                    val email = firebaseUser?.email?.takeIf { it.isNotBlank() } ?: "client@portal.example"
                    val baseSettings = mutableMapOf<String, Any?>(
                        "userId" to currentUid,
                        "displayName" to displayName.take(100),
                        "email" to email.take(150),
                        "notificationsEnabled" to notificationsEnabled,
                        "status" to "PENDING",
                        "createdAt" to FieldValue.serverTimestamp(),
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                    if (!normalizedToken.isNullOrBlank()) {
                        baseSettings["fcmToken"] = normalizedToken
                    }
                    // Only a newly created document gets status PENDING and createdAt. Updates
                    // never change them.
                    docRef.set(baseSettings).await()
                } else {
                    val updateMap = mutableMapOf<String, Any?>(
                        "notificationsEnabled" to notificationsEnabled,
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                    if (!normalizedToken.isNullOrBlank()) {
                        updateMap["fcmToken"] = normalizedToken
                    }
                    docRef.update(updateMap).await()
                }
                Result.success(Unit)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that it is not turned into a Result.failure.
                throw e
            } catch (e: Exception) {
                handleFirestoreError(e, OperationType.UPDATE, "clients/$userId")
                Result.failure(e)
            }
        }
    }
}
