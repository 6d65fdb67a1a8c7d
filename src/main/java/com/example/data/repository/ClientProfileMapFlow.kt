/*
 * Turns a flow of document snapshots into a flow of nullable client profiles by handing each
 * snapshot, along with the repository, to an ObserveClientProfileCollector.
 */
package com.example.data.repository

import com.example.data.model.ClientProfile
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ClientProfileMapFlow(
    private val upstream: Flow<DocumentSnapshot>,
    private val repository: PortalRepository
) : Flow<ClientProfile?> {
    override suspend fun collect(collector: FlowCollector<ClientProfile?>) {
        // Nothing is read from upstream until collect is called, and each call builds its own
        // collector.
        upstream.collect(ObserveClientProfileCollector(collector, repository))
    }
}
