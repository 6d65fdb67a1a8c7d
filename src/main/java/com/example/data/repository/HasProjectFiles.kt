/*
 * Reports whether a server-only query for project files whose userId matches the given id
 * completes without throwing.
 */
package com.example.data.repository

import com.google.firebase.firestore.Source
import kotlinx.coroutines.tasks.await

internal suspend fun hasProjectFiles(
    repository: PortalRepository,
    userId: String,
): Boolean = runCatching {
    repository.db.collection("project_files")
        .whereEqualTo("userId", userId)
        .get(Source.SERVER)
        .await()
}.isSuccess
