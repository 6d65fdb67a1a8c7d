package com.example.data.repository

import com.example.data.firebase.OperationType
import com.example.data.firebase.handleFirestoreError
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.tasks.await
import java.util.concurrent.CancellationException

class PortalRepository(
    private val db: FirebaseFirestore,
    private val auth: FirebaseAuth
) {

    // Serializes writes to the client profile document.
    private val profileSyncMutex = Mutex()

    /**
     * Updates Client contact information (companyName and phone/WhatsApp).
     */
    suspend fun updateClientContactInfo(
        userId: String,
        companyName: String,
        phone: String
    ): Result<Unit> {
        return profileSyncMutex.withLock {
            try {
                val currentUserId = requireUserId()
                // Writes are allowed only for the signed-in user's own document.
                check(currentUserId == userId) { "Authenticated user mismatch" }
                val boundedName = companyName.trim()
                val boundedPhone = phone.trim()
                // Limits apply after trimming. Empty values pass and are stored as empty strings.
                require(boundedName.length <= 120) { "Company name must be 120 characters or less." }
                require(boundedPhone.length <= 40) { "Phone number must be 40 characters or less." }

                val currentUser = auth.currentUser
                // Fallbacks cover accounts with no name or email. Both values are cut to 100 and
                // 150 characters.
                val displayName = (currentUser?.displayName?.takeIf { it.isNotBlank() } ?: "Northwind Client").take(100)
                val email = (currentUser?.email?.takeIf { it.isNotBlank() } ?: "client@northwind.example").take(150)
                val clientDoc = db.collection("clients").document(currentUserId)

                // The mutex serializes this read-then-write only within this repository instance.
                // A missing document is created with PENDING status and createdAt, while an
                // existing one keeps its status and createdAt.
                val snapshot = clientDoc.get().await()
                if (!snapshot.exists()) {
                    clientDoc.set(
                        mapOf(
                            "userId" to currentUserId,
                            "displayName" to displayName,
                            "email" to email,
                            "companyName" to boundedName,
                            "phone" to boundedPhone,
                            "status" to "PENDING",
                            "createdAt" to FieldValue.serverTimestamp(),
                            "updatedAt" to FieldValue.serverTimestamp()
                        )
                    ).await()
                } else {
                    clientDoc.update(
                        mapOf(
                            "companyName" to boundedName,
                            "phone" to boundedPhone,
                            "updatedAt" to FieldValue.serverTimestamp()
                        )
                    ).await()
                }

                // IDs shorter than 10 characters are used whole.
                val fileName = "Client_Profile_${currentUserId.take(10)}.txt"
                val content = buildString {
                    appendLine("NORTHWIND WORKS — CLIENT PROFILE")
                    appendLine("Client Name: $displayName")
                    appendLine("Client Email: $email")
                    appendLine("User ID: $currentUserId")
                    // Blank fields are shown as a dash in the record.
                    appendLine("Company / Brand: ${boundedName.ifBlank { "—" }}")
                    appendLine("Phone / WhatsApp: ${boundedPhone.ifBlank { "—" }}")
                }

                // The mirror runs only after the Firestore write succeeds.
                mirrorRecordSafely(
                    clientEmail = email,
                    projectId = "client_profile",
                    projectTitle = "Client Profile",
                    category = "CLIENT_PROFILE",
                    fileName = fileName,
                    recordContent = content
                )

                Result.success(Unit)
            } catch (e: CancellationException) {
                // Coroutine cancellation is rethrown so it propagates instead of being reported as
                // a failed Result.
                throw e
            } catch (e: Exception) {
                handleFirestoreError(e, OperationType.UPDATE, "clients/$userId")
                Result.failure(e)
            }
        }
    }

}
