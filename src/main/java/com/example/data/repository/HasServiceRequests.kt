/*
 * Reports whether a server-side query of service requests filtered by userId completes without an
 * exception.
 */
package com.example.data.repository

import com.google.firebase.firestore.Source
import kotlinx.coroutines.tasks.await

internal suspend fun hasServiceRequests(
    repository: PortalRepository,
    userId: String,
): Boolean = runCatching {
    // Source.SERVER rules out cached answers, so an offline device reads as false here.
    repository.db.collection("service_requests")
        .whereEqualTo("userId", userId)
        .get(Source.SERVER)
        .await()
}.isSuccess
