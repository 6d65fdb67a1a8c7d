package com.example.data.repository

import com.example.data.firebase.OperationType
import com.example.data.firebase.handleFirestoreError
import com.example.data.model.PendingUploadAttachment
import com.example.data.model.UploadProgressState
import com.example.data.remote.DriveSyncResult
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata
import com.google.firebase.storage.UploadTask
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

class PortalRepository(
    private val db: FirebaseFirestore,
    private val storage: FirebaseStorage
) {

    // Progress starts higher when the Drive sync already succeeded.
    private fun reportUploadProgress(
        driveResult: DriveSyncResult,
        onProgress: (UploadProgressState) -> Unit,
        attachment: PendingUploadAttachment,
        index: Int,
        total: Int,
        snapshot: UploadTask.TaskSnapshot
    ) {
        val totalBytes = snapshot.totalByteCount
        val percent = if (totalBytes > 0L) {
            val start = if (driveResult.synced) 45 else 20
            (start + ((snapshot.bytesTransferred * (100 - start)) / totalBytes).toInt()).coerceIn(start, 100)
        } else {
            // An unknown total size (zero) reports a fixed midpoint instead of dividing by zero.
            if (driveResult.synced) 70 else 50
        }
        onProgress(
            UploadProgressState(
                active = true,
                currentFile = attachment.displayName,
                currentIndex = index + 1,
                totalFiles = total,
                percent = percent
            )
        )
    }

    private fun setMimeTypeMetadata(attachment: PendingUploadAttachment, metadataBuilder: StorageMetadata.Builder) {
        // A blank MIME type falls back to generic binary.
        val contentType = attachment.mimeType.ifBlank { "application/octet-stream" }
        metadataBuilder.setContentType(contentType)
    }

    /**
     * Delete File from Firestore & Cloud Files Storage
     */
    suspend fun deleteClientUploadedFile(fileId: String, fileUrl: String): Result<Unit> {
        val path = "project_files/$fileId"
        return try {
            requireUserId()
            if (fileId.isBlank()) throw IllegalArgumentException("File ID cannot be blank.")
            // The document is removed first, so a storage failure afterwards still leaves it
            // deleted.
            db.collection("project_files").document(fileId).delete().await()
            if (
                fileUrl.contains("firebasestorage.googleapis.com", ignoreCase = true) ||
                fileUrl.startsWith("gs://", ignoreCase = true)
            ) {
                // Failure to remove the stored file does not fail the whole deletion.
                runCatching {
                    val storageRef = storage.getReferenceFromUrl(fileUrl)
                    storageRef.delete().await()
                }
            }
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.DELETE, path)
            Result.failure(e)
        }
    }

}
