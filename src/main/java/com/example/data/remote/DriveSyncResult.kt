/*
 * Holds a sync outcome: success flag, storage provider, and optional Drive file and folder
 * references.
 */
package com.example.data.remote

data class DriveSyncResult(
    val synced: Boolean,
    val storageProvider: String,
    val driveFileId: String = "",
    val driveFileUrl: String = "",
    val driveFolderUrl: String = ""
)
