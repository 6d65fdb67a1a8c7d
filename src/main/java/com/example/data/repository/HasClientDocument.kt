/*
 * Reports whether reading a user's client document from the server, bypassing the local cache,
 * completes without throwing.
 */
package com.example.data.repository

import com.google.firebase.firestore.Source
import kotlinx.coroutines.tasks.await

internal suspend fun hasClientDocument(
    repository: PortalRepository,
    userId: String,
): Boolean = runCatching {
    repository.db.collection("clients")
        .document(userId)
        .get(Source.SERVER)
        .await()
}.isSuccess
