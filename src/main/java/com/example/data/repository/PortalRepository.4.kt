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

    suspend fun syncClientProfileOnSignIn(forceTimestampUpdate: Boolean): Result<Unit> {
        val user = auth.currentUser ?: return Result.failure(IllegalStateException("Not authenticated"))
        val uid = user.uid
        val docRef = db.collection("clients").document(uid)

        var isNewRecord = false
        var clientNameRaw = "Example Client"
        var clientEmailRaw = "client@examplestudio.example"

        // Serialize profile syncs behind the mutex
        profileSyncMutex.withLock {
            try {
                // The read happens under the lock so two syncs in this process cannot both see no
                // document and both create it.
                val snapshot = docRef.get().await()
                clientNameRaw = user.displayName?.ifBlank { "Example Client" } ?: "Example Client"
                clientEmailRaw = user.email?.ifBlank { "client@examplestudio.example" } ?: "client@examplestudio.example"
                if (!snapshot.exists()) {
                    isNewRecord = true

                    val clientData = mapOf(
                        "userId" to uid,
                        "displayName" to clientNameRaw.take(100),
                        "email" to clientEmailRaw.take(150),
                        "companyName" to "",
                        "phone" to "",
                        "status" to "PENDING",
                        "createdAt" to FieldValue.serverTimestamp(),
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                    docRef.set(clientData).await()
                } else {
                    // A missing field reads as "", which differs from the fallback name and
                    // triggers an update.
                    val currentName = snapshot.getString("displayName") ?: ""
                    val currentEmail = snapshot.getString("email") ?: ""

                    // Compare against the truncated values, since those are what get stored;
                    // comparing the raw values would rewrite every profile with a long name or
                    // email on each sign-in.
                    if (forceTimestampUpdate || 
                        currentName != clientNameRaw.take(100) || 
                        currentEmail != clientEmailRaw.take(150)) {
                        
                        val updatePayload = mapOf(
                            "displayName" to clientNameRaw.take(100),
                            "email" to clientEmailRaw.take(150),
                            "updatedAt" to FieldValue.serverTimestamp()
                        )
                        docRef.update(updatePayload).await()
                    }
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so a cancelled sync propagates instead of being logged
                // and returned as a failed Result.
                if (e is CancellationException) throw e
                handleFirestoreError(e, OperationType.WRITE, docRef.path)
                // withLock is inline, so this returns from the function and the lock is still
                // released.
                return Result.failure(e)
            }
        }

        // For a NEW record, mirror a dedicated profile record to Drive aligned by email
        if (isNewRecord) {
            val clientName = clientNameRaw.take(100)
            val clientEmail = clientEmailRaw.take(150)
            // A uid shorter than 10 characters is used whole.
            val fileName = "Client_Profile_${uid.take(10)}.txt"
            val recordContent = buildString {
                appendLine("EXAMPLE STUDIO — NEW CLIENT PROFILE")
                appendLine("Client Name: $clientName")
                appendLine("Client Email: $clientEmail")
                appendLine("User ID: $uid")
                appendLine("Account Status: PENDING")
            }

            mirrorRecordSafely(
                clientEmail = clientEmail,
                projectId = "client_profile",
                projectTitle = "Client Profile",
                category = "CLIENT_PROFILE",
                fileName = fileName,
                recordContent = recordContent
            )
        }
        return Result.success(Unit)
    }

}
