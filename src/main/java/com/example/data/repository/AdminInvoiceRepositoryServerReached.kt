package com.example.data.repository

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

// The server counts as reached when at least one collection can be fetched from it.
private suspend fun checkServerReached(repository: AdminInvoiceRepository): Boolean {
    var serverReached = false
    coroutineScope {
        // All three fetches run concurrently. Each one catches its own errors, so awaitAll always
        // gets three results, and the scope waits for all of them.
        val checks = listOf(
            async { clientsReachable(repository) },
            async { projectsReachable(repository) },
            async { invoicesReachable(repository) }
        )
        serverReached = checks.awaitAll().any { it }
    }
    return serverReached
}
