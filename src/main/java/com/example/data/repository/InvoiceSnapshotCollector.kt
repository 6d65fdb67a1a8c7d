/*
 * Receives each invoice query snapshot, records its metadata on the repository, maps its documents
 * to invoices and emits them downstream without drafts, newest first.
 */
package com.example.data.repository

import com.example.data.model.ClientInvoice
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class InvoiceSnapshotCollector(
    private val collector: FlowCollector<List<ClientInvoice>>,
    private val repository: PortalRepository
) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        // Runs before mapping, so cached and pending-write snapshots are recorded even if mapping
        // fails.
        repository.recordSnapshotMetadata(
            collection = "invoices",
            hasPendingWrites = value.metadata.hasPendingWrites(),
            isFromCache = value.metadata.isFromCache
        )
        // ESTIMATE fills pending server timestamps with a local estimate instead of null; invoices
        // lacking both timestamps sort last.
        val invoices = value.toObjects(
            ClientInvoice::class.java,
            DocumentSnapshot.ServerTimestampBehavior.ESTIMATE
        )
        // Exclude draft invoices, newest first
        collector.emit(invoices.filterNot { invoice ->
            invoice.status.equals("DRAFT", ignoreCase = true)
        }.sortedByDescending { it.updatedAt ?: it.createdAt })
    }
}
