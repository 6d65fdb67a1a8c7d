/*
 * Wraps a query-snapshot flow so that collecting it yields sorted project lists, with the
 * repository passed along so each snapshot's metadata is recorded before its list is emitted.
 */
package com.example.data.repository

import com.example.data.model.ClientProject
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ProjectSnapshotFlow(
    private val source: Flow<QuerySnapshot>,
    private val repository: AdminInvoiceRepository
) : Flow<List<ClientProject>> {
    override suspend fun collect(collector: FlowCollector<List<ClientProject>>) {
        source.collect(ProjectSnapshotCollector(collector, repository))
    }
}
