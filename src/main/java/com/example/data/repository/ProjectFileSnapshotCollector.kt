/*
 * Receives each project file query snapshot, records its metadata on the repository, maps its
 * documents to project files and emits them sorted by ProjectFileRecencyComparator.
 */
package com.example.data.repository

import com.example.data.model.ProjectFile
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class ProjectFileSnapshotCollector(
    private val collector: FlowCollector<List<ProjectFile>>,
    private val repository: PortalRepository
) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        // Recorded first, so every snapshot is logged even if mapping throws.
        repository.recordSnapshotMetadata(
            collection = "project_files",
            hasPendingWrites = value.metadata.hasPendingWrites(),
            isFromCache = value.metadata.isFromCache
        )
        // ESTIMATE gives pending server timestamps a local estimate instead of null.
        val files = value.toObjects(
            ProjectFile::class.java,
            DocumentSnapshot.ServerTimestampBehavior.ESTIMATE
        )
        // One list is emitted per snapshot, possibly empty.
        collector.emit(files.sortedWith(ProjectFileRecencyComparator()))
    }
}
