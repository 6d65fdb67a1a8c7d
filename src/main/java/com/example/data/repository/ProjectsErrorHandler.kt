/*
 * Reports a failed project listing to the repository as a LIST operation on the given path and
 * uid.
 */
package com.example.data.repository

import com.example.data.firebase.OperationType
import com.example.data.model.ClientProject
import kotlinx.coroutines.flow.FlowCollector

class ProjectsErrorHandler(
    private val repository: PortalRepository,
    private val path: String,
    private val uid: String,
) :
    suspend (FlowCollector<List<ClientProject>>, Throwable) -> Unit {
    override suspend fun invoke(
        collector: FlowCollector<List<ClientProject>>,
        error: Throwable,
    ): Unit {
        // rethrowOrLog decides whether the error propagates; the collector argument goes unused
        // here.
        repository.rethrowOrLog(
            error,
            OperationType.LIST,
            path,
            uid,
        )
    }
}
