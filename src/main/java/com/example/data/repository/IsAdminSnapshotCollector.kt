/*
 * Emits true downstream when a snapshot's document exists and false otherwise; no field in it is
 * read.
 */
package com.example.data.repository

import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class IsAdminSnapshotCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<DocumentSnapshot> {
    override suspend fun emit(snapshot: DocumentSnapshot) {
        downstream.emit(snapshot.exists())
    }
}
