package com.example.data.repository

import com.example.data.firebase.OperationType
import com.example.data.firebase.handleFirestoreError
import com.example.data.model.PendingUploadAttachment
import com.example.data.model.ProjectFileType
import com.example.data.model.UploadProgressState
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

class PortalRepository(
    private val db: FirebaseFirestore,
    private val auth: FirebaseAuth,
) {

    companion object {
        private const val PROJECT_FILES_COLLECTION = "project_files"
    }

    /**
     * Uploads the picked client files of a project, one Firestore document per file,
     * and returns how many were stored.
     */
    suspend fun uploadProjectFiles(
        projectId: String,
        projectTitle: String,
        attachments: List<PendingUploadAttachment>,
        fileType: ProjectFileType,
        description: String,
        onProgress: (UploadProgressState) -> Unit,
    ): Result<Int> {
        // Starts as the collection path so errors raised before any document exists are reported
        // against the collection. Each loop pass narrows it to that file's document.
        var currentPath: String = PROJECT_FILES_COLLECTION
        return try {
            val activeUserId = requireUserId()
            if (projectId.isBlank()) {
                throw IllegalArgumentException("Please select a project before uploading files.")
            }
            // An empty list is an error, not a success with 0.
            if (attachments.isEmpty()) {
                throw IllegalArgumentException("Please pick at least one file to upload.")
            }

            val currentUser = auth.currentUser
            val sharedBy = (currentUser?.displayName?.takeIf { it.isNotBlank() } ?: "Portal Client").take(100)
            val clientEmail = (currentUser?.email?.takeIf { it.isNotBlank() } ?: "client@portal.example").take(150)
            // Invoices uploaded by clients are filed as plain documents
            val documentType = if (fileType == ProjectFileType.INVOICE) "DOCUMENT" else fileType.name
            val cleanDescription = description.trim().take(500)
            val totalCount = attachments.size
            var uploadedCount = 0

            // Files go one at a time. If one fails, the documents already written stay in
            // Firestore and the result is a failure, not a partial count.
            attachments.forEachIndexed { index, attachment ->
                val docRef = db.collection(PROJECT_FILES_COLLECTION).document()
                currentPath = docRef.path

                // STEP 1: Upload the file and sync it to Drive
                val (downloadUrl, driveResult) = uploadSingleAttachmentWithDriveSync(
                    activeUserId,
                    clientEmail,
                    projectId,
                    projectTitle,
                    docRef.id,
                    attachment,
                    documentType,
                    index,
                    totalCount,
                    onProgress
                )

                // STEP 2: Write file document metadata to Firestore
                val title = attachment.displayName.trim().ifBlank { "Project File" }.take(160)

                val dataMap = mutableMapOf<String, Any?>(
                    "projectId" to projectId,
                    "projectTitle" to projectTitle.trim().take(120),
                    "userId" to activeUserId,
                    "clientEmail" to clientEmail,
                    "title" to title,
                    "fileType" to documentType,
                    "fileFormat" to attachment.formatLabel.take(24),
                    "mimeType" to attachment.mimeType.take(160),
                    "fileSizeBytes" to attachment.sizeBytes.coerceAtLeast(0L),
                    "fileSizeLabel" to attachment.sizeLabel.take(32),
                    "fileUrl" to downloadUrl,
                    "description" to cleanDescription,
                    "sharedBy" to sharedBy,
                    "uploadedByRole" to "CLIENT",
                    "reviewStatus" to "PENDING_REVIEW",
                    "storageProvider" to driveResult.storageProvider,
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )

                // Drive fields are left out entirely when blank, so the document never holds empty
                // Drive links.
                if (!driveResult.driveFileId.isNullOrBlank()) {
                    dataMap["driveFileId"] = driveResult.driveFileId
                }
                if (!driveResult.driveFileUrl.isNullOrBlank()) {
                    dataMap["driveFileUrl"] = driveResult.driveFileUrl
                }
                if (!driveResult.driveFolderUrl.isNullOrBlank()) {
                    dataMap["driveFolderUrl"] = driveResult.driveFolderUrl
                }

                docRef.set(dataMap).await()
                uploadedCount++
            }

            // Every exit path clears the progress state, so the UI never stays in uploading mode.
            onProgress(UploadProgressState(isUploading = false))
            Result.success(uploadedCount)
        } catch (e: CancellationException) {
            onProgress(UploadProgressState(isUploading = false))
            throw e
        } catch (e: Exception) {
            onProgress(UploadProgressState(isUploading = false))
            handleFirestoreError(e, OperationType.CREATE, currentPath)
            Result.failure(e)
        }
    }
}
