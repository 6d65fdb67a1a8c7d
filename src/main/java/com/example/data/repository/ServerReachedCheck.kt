package com.example.data.repository

import com.google.firebase.firestore.Source
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.tasks.await

/**
 * Runs six SERVER-source probes concurrently and sets [serverReached] to true when at least one of
 * them succeeds.
 */
internal suspend fun checkServerReached(
    serverReached: Ref.BooleanRef,
    repository: PortalRepository,
    userId: String,
    visibleStatuses: List<String>,
) {
    // The scope returns only after all six probes finish. If one throws, the others are cancelled
    // and the flag is left unchanged.
    coroutineScope {
        // Set only after every probe completes. For example, five failures and one success still
        // yield true.
        serverReached.element = listOf(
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
