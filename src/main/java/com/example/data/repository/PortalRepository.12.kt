package com.example.data.repository

import android.content.Context
import com.example.data.model.PendingUploadAttachment
import com.example.data.model.UploadProgressState
import com.example.data.remote.DriveSyncResult
import com.example.data.remote.GoogleDriveSyncService
import com.google.firebase.Firebase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.storage
import com.google.firebase.storage.storageMetadata
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

// This file holds one section of the PortalRepository class: the routine that uploads a single
// attachment to Firebase Storage and mirrors it to Google Drive, then picks the URL to keep.
// Members from other sections that this part uses:
//   fun applyUploadMetadata(attachment: PendingUploadAttachment, builder: StorageMetadata.Builder): Unit
//   fun reportUploadProgress(driveResult: DriveSyncResult, onProgress: (UploadProgressState) -> Unit, attachment: PendingUploadAttachment, index: Int, total: Int, snapshot: UploadTask.TaskSnapshot): Unit
class PortalRepository(private val appContext: Context) {
    private val storage: FirebaseStorage = Firebase.storage

    /**
     * Uploads one attachment to Firebase Storage and mirrors it to Drive. Returns the URL to keep
     * with a Drive result whose source names where it lives, and throws if neither store yields an
     * https URL.
     */
    private suspend fun uploadSingleAttachmentWithDriveSync(
        uid: String,
        clientEmail: String,
        projectId: String,
        projectTitle: String,
        fileKey: String,
        attachment: PendingUploadAttachment,
        uploadFolder: String,
        index: Int,
        total: Int,
        onProgress: (UploadProgressState) -> Unit
    ): Pair<String, DriveSyncResult> {
        onProgress(
            UploadProgressState(
                active = true,
                fileName = attachment.displayName,
                currentIndex = index + 1,
                totalFiles = total,
                percent = 10
            )
        )

        // First mirror runs before the Storage upload, with no Firebase URL to pass. It is a var
        // because a retry below may replace it.
        var driveResult = if (GoogleDriveSyncService.isDriveBridgeConfigured()) {
            GoogleDriveSyncService.mirrorUploadedFileToDrive(
                context = appContext,
                clientEmail = clientEmail,
                projectId = projectId,
                projectTitle = projectTitle,
                attachment = attachment,
                firebaseDownloadUrl = "",
                folderName = uploadFolder
            )
        } else {
            DriveSyncResult(synced = false, source = "FIREBASE_STORAGE")
        }
        onProgress(
            UploadProgressState(
                active = true,
                fileName = attachment.displayName,
                currentIndex = index + 1,
                totalFiles = total,
                percent = if (driveResult.synced) 45 else 20
            )
        )

        // Example: "my file(1).pdf" becomes "my_file_1_.pdf". An empty name becomes "file".
        val safeName = attachment.displayName
            .replace(Regex("[^a-zA-Z0-9._\\-]"), "_")
            .take(100)
            .ifBlank { "file" }
        // Same fileKey and safe name map to the same object, so a re-upload overwrites it.
        val reference = storage
            .reference
            .child("project_files")
            .child(uid)
            .child(projectId)
            .child("${fileKey}_$safeName")
        val metadata = storageMetadata { applyUploadMetadata(attachment, this) }

        val storageResult = runCatching {
            val task = reference.putFile(attachment.uri, metadata)
            // The listener reads driveResult at callback time. Progress during upload reflects the
            // first mirror result.
            task.addOnProgressListener { snapshot ->
                reportUploadProgress(
                    driveResult = driveResult,
                    onProgress = onProgress,
                    attachment = attachment,
                    index = index,
                    total = total,
                    snapshot = snapshot
                )
            }
            task.await()
            reference.downloadUrl.await().toString()
        }

        // runCatching would swallow coroutine cancellation, so it is rethrown. Other storage
        // errors fall through so a Drive URL can still be used.
        storageResult.exceptionOrNull()?.let { error ->
            if (error is CancellationException) throw error
        }

        val firebaseUrl = storageResult.getOrNull()
            ?.takeIf { it.startsWith("https://", ignoreCase = true) }
            ?.takeIf { it.isNotBlank() }

        // Retry the mirror only if the first try failed and Storage gave a URL, this time passing
        // that URL.
        if (firebaseUrl != null &&
            !driveResult.synced &&
            GoogleDriveSyncService.isDriveBridgeConfigured()
        ) {
            driveResult = GoogleDriveSyncService.mirrorUploadedFileToDrive(
                context = appContext,
                clientEmail = clientEmail,
                projectId = projectId,
                projectTitle = projectTitle,
                attachment = attachment,
                firebaseDownloadUrl = firebaseUrl,
                folderName = uploadFolder
            )
        }

        val driveUrl = driveResult.driveFileUrl
            ?.takeIf { it.startsWith("https://", ignoreCase = true) }

        // A Firebase URL wins, labelled HYBRID if Drive also synced. A Drive URL is the fallback.
        // Otherwise the storage error, if any, is rethrown.
        return when {
            firebaseUrl != null -> {
                val source = if (driveResult.synced) "HYBRID" else "FIREBASE_STORAGE"
                firebaseUrl to driveResult.copy(source = source)
            }
            !driveUrl.isNullOrBlank() -> driveUrl to driveResult.copy(source = "GOOGLE_DRIVE")
            else -> throw (storageResult.exceptionOrNull()
                ?: IllegalStateException("File upload failed across Google Drive and Firebase Storage."))
        }
    }

}
