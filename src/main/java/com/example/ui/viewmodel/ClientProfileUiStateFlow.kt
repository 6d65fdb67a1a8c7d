/*
 * Presents a ClientProfile flow as a flow of UiState. Each collector is handed a
 * ClientProfileUiStateCollector, which wraps every emitted profile in Success.
 */
package com.example.ui.viewmodel

import com.example.data.model.ClientProfile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collect call collects the upstream flow again; nothing is shared or cached between
 * collectors.
 */
class ClientProfileUiStateFlow(
    private val flow: Flow<ClientProfile>
) : Flow<UiState<ClientProfile>> {
    override suspend fun collect(collector: FlowCollector<UiState<ClientProfile>>) {
        flow.collect(ClientProfileUiStateCollector(collector))
    }
}
