/*
 * Sync details of one snapshot: pending writes, cache origin and update time.
 */
package com.example.data.firebase

data class SnapshotSyncMetadata(
    val hasPendingWrites: Boolean = false,
    val isFromCache: Boolean = false,
    val lastUpdatedAtMillis: Long = 0L
)
