/*
 * Adapts each Firestore query snapshot of client chats into a sorted list of ClientChatMessage for
 * the downstream collector. It first records the snapshot's pending-write and cache flags on the
 * repository under the client_chats key.
 */
package com.example.data.repository

import com.example.data.model.ClientChatMessage
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveClientChatsCollector(
    private val downstream: FlowCollector<List<ClientChatMessage>>,
    private val repository: PortalRepository
) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(snapshot: QuerySnapshot) {
        repository.recordSnapshotMetadata(
            "client_chats",
            snapshot.metadata.hasPendingWrites(),
            snapshot.metadata.isFromCache
        )
        // ESTIMATE gives server timestamps that are not yet committed a local estimate instead of
        // null, so a just-sent message still has a time to sort by.
        val mapped = snapshot.toObjects(
            ClientChatMessage::class.java,
            DocumentSnapshot.ServerTimestampBehavior.ESTIMATE
        )
        // Messages without any timestamp are sorted last
        val sorted = mapped.sortedBy { (it.createdAt ?: it.updatedAt)?.toDate()?.time ?: Long.MAX_VALUE }
        // Each snapshot emits the full list, not a diff; a message with createdAt at 1000 ms comes
        // before one with only updatedAt at 2000 ms.
        downstream.emit(sorted)
    }
}
