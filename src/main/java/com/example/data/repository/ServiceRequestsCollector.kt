/*
 * Adapts query snapshots for a downstream collector: each snapshot's metadata is recorded under
 * "service_requests", then its documents are mapped to ServiceRequest and emitted newest first.
 */
package com.example.data.repository

import com.example.data.model.ServiceRequest
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class ServiceRequestsCollector(
    private val downstream: FlowCollector<List<ServiceRequest>>,
    private val repository: PortalRepository,
) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        repository.recordSnapshotMetadata(
            collection = "service_requests",
            hasPendingWrites = value.metadata.hasPendingWrites(),
            isFromCache = value.metadata.isFromCache,
        )
        // Each request sorts on updatedAt, else createdAt, so one with no updatedAt but createdAt
        // 9 comes ahead of one updated at 7.
        downstream.emit(
            value.toObjects(
                ServiceRequest::class.java,
                DocumentSnapshot.ServerTimestampBehavior.ESTIMATE,
            ).sortedByDescending { it.updatedAt ?: it.createdAt },
        )
    }
}
