/*
 * Forwards each service-request list to a UiState collector wrapped in Success.
 * ServiceRequestsUiStateFlow creates one per collection.
 */
package com.example.ui.viewmodel

import com.example.data.model.ServiceRequest
import kotlinx.coroutines.flow.FlowCollector

class ServiceRequestsUiStateCollector(
    private val collector: FlowCollector<UiState<List<ServiceRequest>>>
) : FlowCollector<List<ServiceRequest>> {
    /**
     * Emits directly with no buffering, so a slow downstream collector suspends the upstream flow.
     */
    override suspend fun emit(value: List<ServiceRequest>) {
        collector.emit(UiState.Success(value))
    }
}
