/*
 * Groups connectivity and sync flags with the last sync time in milliseconds.
 */
package com.example.data.firebase

data class LiveSyncState(
    val isOnline: Boolean = true,
    val isSyncing: Boolean = false,
    val hasPendingWrites: Boolean = false,
    val isFromCache: Boolean = false,
    val lastSyncedAtMillis: Long = 0L
)
