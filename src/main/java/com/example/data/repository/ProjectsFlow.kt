/*
 * Turns each Firestore query snapshot from source into a list of ClientProject, newest first, and
 * records the snapshot's pending-write and from-cache flags with the repository before each list
 * is emitted.
 */
package com.example.data.repository

import com.example.data.model.ClientProject
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ProjectsFlow(
    private val source: Flow<QuerySnapshot>,
    private val repository: PortalRepository,
) : Flow<List<ClientProject>> {
    override suspend fun collect(collector: FlowCollector<List<ClientProject>>) {
        // Each collect call collects source anew through a new anonymous collector bound to the
        // caller's collector.
        source.collect(object : FlowCollector<QuerySnapshot> {
            override suspend fun emit(value: QuerySnapshot) {
                repository.recordSnapshotMetadata(
                    collection = "projects",
                    hasPendingWrites = value.metadata.hasPendingWrites(),
                    isFromCache = value.metadata.isFromCache,
                )
                // ESTIMATE gives server timestamps that are not yet written a local estimate
                // instead of null; a project with no updatedAt sorts by its createdAt.
                collector.emit(
                    value.toObjects(
                        ClientProject::class.java,
                        DocumentSnapshot.ServerTimestampBehavior.ESTIMATE,
                    ).sortedByDescending { it.updatedAt ?: it.createdAt },
                )
            }
        })
    }
}
