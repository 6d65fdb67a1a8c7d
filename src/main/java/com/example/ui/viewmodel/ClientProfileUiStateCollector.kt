/*
 * Lets a UiState collector receive a raw ClientProfile stream by wrapping each profile.
 * ClientProfileUiStateFlow creates one of these for every collection.
 */
package com.example.ui.viewmodel

import com.example.data.model.ClientProfile
import kotlinx.coroutines.flow.FlowCollector

class ClientProfileUiStateCollector(
    private val collector: FlowCollector<UiState<ClientProfile>>
) : FlowCollector<ClientProfile> {
    /**
     * Every upstream profile becomes Success; this collector never produces a loading or error
     * state.
     */
    override suspend fun emit(value: ClientProfile) {
        collector.emit(UiState.Success(value))
    }
}
