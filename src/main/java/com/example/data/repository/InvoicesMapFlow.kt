/*
 * Adapts a snapshot Flow into a Flow of invoice lists. Every collection wraps the caller's
 * collector in a new InvoicesCollector.
 */
package com.example.data.repository

import com.example.data.model.ClientInvoice
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class InvoicesMapFlow(
    private val upstream: Flow<QuerySnapshot>,
    private val repository: AdminInvoiceRepository
) : Flow<List<ClientInvoice>> {
    /**
     * Upstream is collected once per call to collect.
     */
    override suspend fun collect(collector: FlowCollector<List<ClientInvoice>>) =
        upstream.collect(InvoicesCollector(collector, repository))
}
