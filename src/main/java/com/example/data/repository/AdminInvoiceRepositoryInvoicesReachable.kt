/*
 * Checks whether the server answers a read of the invoices collection; any thrown error yields
 * false.
 */
package com.example.data.repository

import com.google.firebase.firestore.Source
import kotlinx.coroutines.tasks.await

internal suspend fun invoicesReachable(repository: AdminInvoiceRepository): Boolean {
    return try {
        // Source.SERVER skips the local cache; the fetched documents are discarded.
        repository.db.collection("invoices").get(Source.SERVER).await()
        true
    } catch (e: Throwable) {
        false
    }
}
