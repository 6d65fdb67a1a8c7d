/*
 * Wraps a flow of Firestore query snapshots so that collecting it routes every snapshot through
 * ObserveClientChatsCollector, which emits sorted message lists.
 */
package com.example.data.repository

import com.example.data.model.ClientChatMessage
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveClientChatsFlow(
    private val upstream: Flow<QuerySnapshot>,
    private val repository: PortalRepository
) : Flow<List<ClientChatMessage>> {
    override suspend fun collect(collector: FlowCollector<List<ClientChatMessage>>) {
        // Nothing runs until collect is called, and each call to collect collects upstream anew.
        upstream.collect(ObserveClientChatsCollector(collector, repository))
    }
}
