/*
 * Handles each project query snapshot: records its pending-write and cache flags on the repository
 * under "admin_projects", converts the documents to ClientProject objects and emits them newest
 * first.
 */
package com.example.data.repository

import com.example.data.model.ClientProject
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class ProjectSnapshotCollector(
    private val downstream: FlowCollector<List<ClientProject>>,
    private val repository: AdminInvoiceRepository
) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(snapshot: QuerySnapshot) {
        repository.recordSnapshotMetadata(
            "admin_projects",
            snapshot.metadata.hasPendingWrites(),
            snapshot.metadata.isFromCache
        )
        val projects = snapshot.toObjects(
            ClientProject::class.java,
            DocumentSnapshot.ServerTimestampBehavior.ESTIMATE
        ).sortedWith(ClientProjectDescendingComparator())
        downstream.emit(projects)
    }
}
