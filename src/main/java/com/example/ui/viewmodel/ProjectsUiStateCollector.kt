/*
 * Forwards each project list from upstream to a UiState collector as Success. ProjectsUiStateFlow
 * builds one of these for every collect call.
 */
package com.example.ui.viewmodel

import com.example.data.model.ClientProject
import kotlinx.coroutines.flow.FlowCollector

class ProjectsUiStateCollector(
    private val collector: FlowCollector<UiState<List<ClientProject>>>
) : FlowCollector<List<ClientProject>> {
    /**
     * An empty list is still emitted as Success, not as a separate empty or loading state.
     */
    override suspend fun emit(value: List<ClientProject>) {
        collector.emit(UiState.Success(value))
    }
}
