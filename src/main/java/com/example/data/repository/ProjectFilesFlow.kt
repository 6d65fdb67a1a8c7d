package com.example.data.repository

import com.example.data.model.ProjectFile
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collect runs source.collect anew with a fresh ProjectFileSnapshotCollector bound to that
 * collector.
 */
class ProjectFilesFlow(
    private val source: Flow<QuerySnapshot>,
    private val repository: PortalRepository
) : Flow<List<ProjectFile>> {
    override suspend fun collect(collector: FlowCollector<List<ProjectFile>>) {
        source.collect(ProjectFileSnapshotCollector(collector, repository))
    }
}
