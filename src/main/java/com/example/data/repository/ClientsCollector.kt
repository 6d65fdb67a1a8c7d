/*
 * Turns each Firestore query snapshot of client profiles into a list for the downstream collector.
 * For every snapshot, it first reports the snapshot's pending-write and cache flags to the
 * repository under the "admin_clients" label. It then converts the documents and emits them newest
 * first.
 */
package com.example.data.repository

import com.example.data.model.ClientProfile
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class ClientsCollector(
    private val downstream: FlowCollector<List<ClientProfile>>,
    private val repository: AdminInvoiceRepository
) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        repository.recordSnapshotMetadata("admin_clients", value.metadata.hasPendingWrites(), value.metadata.isFromCache)
        // ESTIMATE fills server timestamps that are still pending with a local estimate instead of
        // null. The sort key uses updatedAt and falls back to createdAt when updatedAt is null.
        downstream.emit(value.toObjects(ClientProfile::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE).sortedByDescending { it.updatedAt ?: it.createdAt })
    }
}
