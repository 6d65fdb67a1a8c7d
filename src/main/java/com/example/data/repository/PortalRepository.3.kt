package com.example.data.repository

import com.example.data.firebase.OperationType
import com.example.data.firebase.handleFirestoreError
import com.example.data.model.ClientChatMessage
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.tasks.await
import java.util.concurrent.CancellationException

class PortalRepository(
    private val db: FirebaseFirestore,
    private val auth: FirebaseAuth
) {
    suspend fun markAdminMessagesAsRead(messages: List<ClientChatMessage>): Result<Int> {
        // Blank ids are skipped because a document path cannot be built from them.
        val unread = messages.filter { it.isUnreadByClient() && it.id.isNotBlank() }
        if (unread.isEmpty()) return Result.success(0)

        return try {
            requireUserId()
            // Firestore batches are capped, so commit in chunks
            unread.chunked(400).forEach { chunk ->
                val batch = db.batch()
                chunk.forEach { message ->
                    batch.update(
                        db.collection("client_chats").document(message.id),
                        mapOf(
                            "readByClient" to true,
                            "updatedAt" to FieldValue.serverTimestamp()
                        )
                    )
                }
                // Each chunk commits on its own, so if a later chunk fails, earlier chunks stay
                // marked read even though the call returns failure.
                batch.commit().await()
            }
            Result.success(unread.size)
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not turned into a Result.failure.
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, "client_chats")
            Result.failure(e)
        }
    }

    suspend fun refreshServerSync(userId: String): Result<Unit> {
        val authUser = auth.currentUser ?: return Result.failure(IllegalStateException("Not authenticated"))
        if (authUser.uid != userId) return Result.failure(IllegalStateException("Authenticated user mismatch"))

        return try {
            withTimeoutOrNull(4_000) {
                // A failed or slow token refresh is ignored, and the sync continues with the
                // current token.
                runCatching { authUser.getIdToken(true).await() }
            }
            syncClientProfileOnSignIn(forceTimestampUpdate = false)
            withTimeoutOrNull(4_000) {
                // Waits up to 4 s for queued writes, such as the profile sync, before reading from
                // the server.
                runCatching { db.waitForPendingWrites().await() }
            }

            val visibleStatuses = listOf(
                "SENT",
                "APPROVED",
                "PAYMENT_SUBMITTED",
                "PAID",
                "REJECTED"
            )
            // Set from inside the timeout block so a late timeout keeps a successful server contact
            var serverReached = false
            withTimeoutOrNull(8_000) {
                runCatching {
                    db.collection("client_invoices")
                        .whereEqualTo("clientId", userId)
                        .whereIn("status", visibleStatuses)
                        .get(Source.SERVER)
                        .await()
                    serverReached = true
                }
            }

            // Only a completed server read records the ping. A timeout or a query error still
            // returns success.
            if (serverReached) {
                recordSnapshotMetadata("server_ping", hasPendingWrites = false, isFromCache = false)
            }
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

}
