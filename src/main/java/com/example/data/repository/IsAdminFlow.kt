/*
 * Turns a stream of Firestore document snapshots into true/false values, one per snapshot, using
 * IsAdminSnapshotCollector.
 */
package com.example.data.repository

import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class IsAdminFlow(
    private val source: Flow<DocumentSnapshot>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(IsAdminSnapshotCollector(collector))
    }
}
