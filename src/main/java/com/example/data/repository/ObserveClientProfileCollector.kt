/*
 * Turns each Firestore document snapshot of a client profile into a ClientProfile or null and
 * forwards it downstream. It first records the snapshot's pending-write and cache flags under the
 * profile key.
 */
package com.example.data.repository

import com.example.data.model.ClientProfile
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveClientProfileCollector(
    private val downstream: FlowCollector<ClientProfile?>,
    private val repository: PortalRepository
) : FlowCollector<DocumentSnapshot> {
    override suspend fun emit(value: DocumentSnapshot) {
        repository.recordSnapshotMetadata(
            "profile",
            value.metadata.hasPendingWrites(),
            value.metadata.isFromCache
        )
        downstream.emit(
            if (!value.exists()) {
                null
            } else {
                // ESTIMATE fills pending server timestamps with a local estimate instead of null.
                value.toObject(ClientProfile::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
            }
        )
    }
}
