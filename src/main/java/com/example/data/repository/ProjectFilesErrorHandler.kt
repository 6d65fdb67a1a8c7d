/*
 * Routes failures from the project file listing flow to the repository's rethrowOrLog, tagged as a
 * LIST operation with the stored path and uid.
 */
package com.example.data.repository

import com.example.data.firebase.OperationType
import com.example.data.model.ProjectFile
import kotlinx.coroutines.flow.FlowCollector

internal class ProjectFilesErrorHandler(
    private val repository: PortalRepository,
    private val path: String,
    private val uid: String
) {
    /**
     * Returns Nothing, so rethrowOrLog can only end by throwing, and nothing is emitted to the
     * collector.
     */
    suspend operator fun invoke(collector: FlowCollector<List<ProjectFile>>, error: Throwable): Nothing {
        repository.rethrowOrLog(
            error = error,
            operationType = OperationType.LIST,
            path = path,
            uid = uid
        )
    }
}
