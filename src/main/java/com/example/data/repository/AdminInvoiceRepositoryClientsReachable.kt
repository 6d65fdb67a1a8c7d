/*
 * Checks whether the server answers a read of the clients collection; any thrown error yields
 * false.
 */
package com.example.data.repository

import com.google.firebase.firestore.Source
import kotlinx.coroutines.tasks.await

internal suspend fun clientsReachable(repository: AdminInvoiceRepository): Boolean {
    return try {
        // Source.SERVER skips the local cache; the fetched documents are discarded.
        repository.db.collection("clients").get(Source.SERVER).await()
        true
    } catch (e: Throwable) {
        false
    }
}
