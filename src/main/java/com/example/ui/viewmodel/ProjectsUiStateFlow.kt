/*
 * Turns a flow of project lists into a flow of UiState by collecting upstream through a
 * ProjectsUiStateCollector. It never emits Loading or Error itself.
 */
package com.example.ui.viewmodel

import com.example.data.model.ClientProject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ProjectsUiStateFlow(
    private val flow: Flow<List<ClientProject>>
) : Flow<UiState<List<ClientProject>>> {
    /**
     * Exceptions from the upstream flow are not caught here and end collection for this collector.
     */
    override suspend fun collect(collector: FlowCollector<UiState<List<ClientProject>>>) {
        flow.collect(ProjectsUiStateCollector(collector))
    }
}
