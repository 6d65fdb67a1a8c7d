/*
 * Checks whether the server answers a read of the projects collection; any thrown error yields
 * false.
 */
package com.example.data.repository

import com.google.firebase.firestore.Source
import kotlinx.coroutines.tasks.await

internal suspend fun projectsReachable(repository: AdminInvoiceRepository): Boolean {
    return try {
        // Source.SERVER skips the local cache; the fetched documents are discarded.
        repository.db.collection("projects").get(Source.SERVER).await()
        true
    } catch (e: Throwable) {
        false
    }
}
