/*
 * Maps Firestore invoice snapshots to sorted invoice lists for a downstream collector. Each
 * snapshot's pending-write and cache flags are recorded under "admin_invoices" before its
 * converted documents are emitted.
 */
package com.example.data.repository

import com.example.data.model.ClientInvoice
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class InvoicesCollector(
    private val downstream: FlowCollector<List<ClientInvoice>>,
    private val repository: AdminInvoiceRepository
) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        repository.recordSnapshotMetadata("admin_invoices", value.metadata.hasPendingWrites(), value.metadata.isFromCache)
        // Pending server timestamps are estimated rather than null. The ordering is delegated
        // entirely to ClientInvoiceDescendingComparator.
        downstream.emit(value.toObjects(ClientInvoice::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE).sortedWith(ClientInvoiceDescendingComparator()))
    }
}
