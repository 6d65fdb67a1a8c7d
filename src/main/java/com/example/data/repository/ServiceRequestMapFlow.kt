/*
 * Adapts a flow of Firestore query snapshots into a flow of service request lists. Nothing runs
 * until collection, and each collection subscribes to the source again and passes snapshots
 * through ServiceRequestsCollector.
 */
package com.example.data.repository

import com.example.data.model.ServiceRequest
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ServiceRequestMapFlow(
    private val sourceFlow: Flow<QuerySnapshot>,
    private val repository: PortalRepository,
) : Flow<List<ServiceRequest>> {
    /**
     * Suspends for as long as the source flow keeps emitting.
     */
    override suspend fun collect(collector: FlowCollector<List<ServiceRequest>>) {
        sourceFlow.collect(ServiceRequestsCollector(collector, repository))
    }
}
