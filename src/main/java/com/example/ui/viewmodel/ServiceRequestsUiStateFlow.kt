/*
 * Presents a flow of service-request lists as UiState by collecting it through a
 * ServiceRequestsUiStateCollector. Every list arrives as Success, and no Loading or Error is ever
 * emitted here.
 */
package com.example.ui.viewmodel

import com.example.data.model.ServiceRequest
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ServiceRequestsUiStateFlow(
    private val flow: Flow<List<ServiceRequest>>
) : Flow<UiState<List<ServiceRequest>>> {
    /**
     * Upstream collection runs in the caller's coroutine, so cancelling this collection also
     * cancels the upstream.
     */
    override suspend fun collect(collector: FlowCollector<UiState<List<ServiceRequest>>>) {
        flow.collect(ServiceRequestsUiStateCollector(collector))
    }
}
