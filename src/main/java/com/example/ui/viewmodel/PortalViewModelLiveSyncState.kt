/*
 * Combines the online flag, the refresh flag and the snapshot sync metadata into one
 * LiveSyncState.
 */
package com.example.ui.viewmodel

import com.example.data.firebase.LiveSyncState
import com.example.data.firebase.SnapshotSyncMetadata

internal fun liveSyncState(
    isOnline: Boolean,
    isRefreshing: Boolean,
    metadata: SnapshotSyncMetadata
): LiveSyncState {
    // The second argument stays true while writes are still pending, even when isRefreshing is
    // false.
    return LiveSyncState(
        isOnline,
        isRefreshing || metadata.hasPendingWrites,
        metadata.hasPendingWrites,
        metadata.isFromCache,
        metadata.lastUpdatedAtMillis
    )
}
