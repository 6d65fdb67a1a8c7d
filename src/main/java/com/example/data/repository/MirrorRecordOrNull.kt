/*
 * Mirrors a data record to Drive through GoogleDriveSyncService and turns any thrown error into a
 * null result, so callers can treat the mirror step as optional.
 */
package com.example.data.repository

import com.example.data.remote.DriveSyncResult
import com.example.data.remote.GoogleDriveSyncService

internal suspend fun PortalRepository.mirrorRecordOrNull(
    clientEmail: String,
    projectId: String,
    projectTitle: String,
    category: String,
    fileName: String,
    recordContent: String
): DriveSyncResult? {
    return try {
        GoogleDriveSyncService.mirrorDataRecordToDrive(
            clientEmail,
            projectId,
            projectTitle,
            category,
            fileName,
            recordContent
        )
    } catch (_: Throwable) {
        // Any Throwable ends here, so null stands for every kind of failure and the error itself
        // is dropped.
        null
    }
}
