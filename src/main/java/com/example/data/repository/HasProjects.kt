/*
 * Reports whether querying projects by userId from the server, skipping the cache, succeeds.
 */
package com.example.data.repository

import com.google.firebase.firestore.Source
import kotlinx.coroutines.tasks.await

internal suspend fun hasProjects(
    repository: PortalRepository,
    userId: String,
): Boolean = runCatching {
    // An empty result still returns true, and only a thrown error, such as when offline, gives
    // false.
    repository.db.collection("projects")
        .whereEqualTo("userId", userId)
        .get(Source.SERVER)
        .await()
}.isSuccess
