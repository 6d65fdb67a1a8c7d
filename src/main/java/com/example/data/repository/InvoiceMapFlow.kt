/*
 * Turns a flow of invoice query snapshots into a flow of invoice lists by passing each snapshot
 * through an InvoiceSnapshotCollector.
 */
package com.example.data.repository

import com.example.data.model.ClientInvoice
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class InvoiceMapFlow(
    private val upstream: Flow<QuerySnapshot>,
    private val repository: PortalRepository
) : Flow<List<ClientInvoice>> {
    override suspend fun collect(collector: FlowCollector<List<ClientInvoice>>) {
        // Each collect call starts upstream collection with a new collector wrapping the
        // downstream one.
        upstream.collect(InvoiceSnapshotCollector(collector, repository))
    }
}
