package com.example.data.repository

import com.example.data.firebase.OperationType
import com.example.data.firebase.handleFirestoreError
import com.example.data.model.ClientChatMessage
import com.example.data.model.ClientInvoice
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.MetadataChanges
import com.google.firebase.firestore.snapshots
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.tasks.await

class PortalRepository(
    private val auth: FirebaseAuth,
    private val db: FirebaseFirestore
) {
    fun observeInvoices(userId: String): Flow<List<ClientInvoice>> = flow {
        val authenticatedUid = requireUserId()
        // The check runs each time the flow is collected, and the query filters on the signed-in
        // uid, not the argument.
        if (authenticatedUid != userId) {
            throw IllegalStateException("Authenticated user mismatch")
        }

        val path = "invoices"
        // Invoices in any other status never reach this list. Added statuses must stay within
        // Firestore's whereIn value limit.
        val portalVisibleStatuses = listOf("SENT", "APPROVED", "PAYMENT_SUBMITTED", "PAID", "REJECTED")
        // INCLUDE also emits on metadata-only changes, such as a pending local write being
        // confirmed, so the same list can arrive more than once.
        emitAll(
            db.collection(path)
                .whereEqualTo("userId", authenticatedUid)
                .whereIn("status", portalVisibleStatuses)
                .snapshots(MetadataChanges.INCLUDE)
                .map { snapshot -> toClientInvoices(snapshot) }
                .catch { throwable ->
                    handleFirestoreError(throwable, OperationType.LIST, path)
                }
        )
    }

    fun observeClientChats(userId: String): Flow<List<ClientChatMessage>> = flow {
        val authenticatedUid = requireUserId()
        if (authenticatedUid != userId) {
            throw IllegalStateException("Authenticated user mismatch")
        }

        val path = "client_chats"
        emitAll(
            db.collection(path)
                .whereEqualTo("userId", authenticatedUid)
                .snapshots(MetadataChanges.INCLUDE)
                .map { snapshot -> toClientChatMessages(snapshot) }
                .catch { throwable ->
                    handleFirestoreError(throwable, OperationType.LIST, path)
                }
        )
    }

    suspend fun sendClientChatMessage(
        clientName: String,
        clientEmail: String,
        projectId: String,
        projectTitle: String,
        message: String
    ): Result<String> {
        var activePath = "client_chats"
        return try {
            val authenticatedUid = requireUserId()
            val cleanMessage = message.trim()
            if (cleanMessage.isEmpty()) {
                throw IllegalArgumentException("Please enter a message before sending.")
            }
            // Length is counted after trimming, in UTF-16 chars.
            if (cleanMessage.length > 2_000) {
                throw IllegalArgumentException("Message must be 2,000 characters or fewer.")
            }

            val currentUser = auth.currentUser
            // Fall back to the signed-in user's profile, then to a generic value
            val safeClientName = clientName.trim().ifBlank {
                currentUser?.displayName?.trim().orEmpty()
            }.ifBlank { "Valued Client" }.take(100)
            val safeClientEmail = clientEmail.trim().ifBlank {
                currentUser?.email?.trim().orEmpty()
            }.ifBlank { "client@company.example" }.take(150)
            val safeProjectId = projectId.trim().take(128)
            val safeProjectTitle = projectTitle.trim().take(120)

            val messageRef = db.collection("client_chats").document()
            // From here on, errors are reported against the new document's path rather than the
            // collection name.
            activePath = messageRef.path
            // The client is the sender, so the message starts read by the client and unread by the
            // admin.
            messageRef.set(
                mapOf(
                    "userId" to authenticatedUid,
                    "clientName" to safeClientName,
                    "clientEmail" to safeClientEmail,
                    "projectId" to safeProjectId,
                    "projectTitle" to safeProjectTitle,
                    "senderRole" to "CLIENT",
                    "senderName" to safeClientName,
                    "message" to cleanMessage,
                    "readByClient" to true,
                    "readByAdmin" to false,
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()
            Result.success(messageRef.id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, activePath)
            Result.failure(e)
        }
    }

}
