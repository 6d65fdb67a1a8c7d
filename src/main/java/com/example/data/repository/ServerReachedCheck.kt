package com.example.data.repository

import com.google.firebase.firestore.Source
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.tasks.await

/**
 * Runs six SERVER-source probes concurrently and returns true when at least one of them
 * succeeds.
 */
internal suspend fun checkServerReached(
    repository: PortalRepository,
    userId: String,
    visibleStatuses: List<String>,
): Boolean {
    // The scope returns only after all six probes finish. If one throws, the others are cancelled
    // and the exception propagates.
    return coroutineScope {
        // Decided only after every probe completes. For example, five failures and one success
        // still yield true.
        listOf(
            async { hasClientDocument(repository, userId) },
            async { hasProjects(repository, userId) },
            async { hasServiceRequests(repository, userId) },
            async { hasProjectFiles(repository, userId) },
            async {
                // A failed query counts as false instead of throwing, so it cannot cancel the
                // sibling probes.
                runCatching {
                    repository.db.collection("invoices")
                        .whereEqualTo("userId", userId)
                        .whereIn("status", visibleStatuses)
                        .get(Source.SERVER)
                        .await()
                }.isSuccess
            },
            async {
                runCatching {
                    repository.db.collection("client_chats")
                        .whereEqualTo("userId", userId)
                        .get(Source.SERVER)
                        .await()
                }.isSuccess
            },
        ).awaitAll().any { it }
    }
}
