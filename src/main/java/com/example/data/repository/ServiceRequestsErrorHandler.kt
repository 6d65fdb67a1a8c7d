/*
 * Reports a failed service request listing to the repository as a LIST operation on the given path
 * and uid.
 */
package com.example.data.repository

import com.example.data.firebase.OperationType
import com.example.data.model.ServiceRequest
import kotlinx.coroutines.flow.FlowCollector

class ServiceRequestsErrorHandler(
    private val repository: PortalRepository,
    private val path: String,
    private val uid: String,
) :
    suspend (FlowCollector<List<ServiceRequest>>, Throwable) -> Unit {
    override suspend fun invoke(
        collector: FlowCollector<List<ServiceRequest>>,
        error: Throwable,
    ): Unit {
        // rethrowOrLog decides whether the error propagates; nothing is emitted to the collector
        // here.
        repository.rethrowOrLog(
            error,
            OperationType.LIST,
            path,
            uid,
        )
    }
}
