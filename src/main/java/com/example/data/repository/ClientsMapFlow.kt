/*
 * Wraps a Flow of query snapshots so that collectors receive sorted client profile lists. Each
 * snapshot is routed through a new ClientsCollector.
 */
package com.example.data.repository

import com.example.data.model.ClientProfile
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ClientsMapFlow(
    private val upstream: Flow<QuerySnapshot>,
    private val repository: AdminInvoiceRepository
) : Flow<List<ClientProfile>> {
    /**
     * Each collect call subscribes to upstream once, with a fresh collector bound to that call's
     * downstream.
     */
    override suspend fun collect(collector: FlowCollector<List<ClientProfile>>) =
        upstream.collect(ClientsCollector(collector, repository))
}
