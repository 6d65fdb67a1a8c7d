/*
 * Maps a Firestore document about a project file: id comes from the document ID, and the server
 * fills createdAt and updatedAt when they are written as null. Kind, review status and uploader
 * role stay raw strings, and the helpers turn them into enums or flags and pick an https link to
 * open.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Metadata describing a single file shared within a project: a document,
 * a design or an invoice, stored in Firebase Storage or linked from Google Drive.
 */
@IgnoreExtraProperties
data class ProjectFile(
    @DocumentId val id: String = "",
    val projectId: String = "",
    val projectTitle: String = "",
    val userId: String = "",
    val clientEmail: String = "",
    val title: String = "",
    val fileType: String = ProjectFileType.DOCUMENT.name,
    val fileFormat: String = "",
    val mimeType: String = "",
    val fileSizeBytes: Long = 0,
    val fileSizeLabel: String = "",
    val fileUrl: String = "",
    val description: String = "",
    val sharedBy: String = "",
    val uploadedByRole: String = "ADMIN",  // ADMIN or CLIENT
    val reviewStatus: String = "PENDING_REVIEW",
    val reviewNote: String = "",
    val storageProvider: String = "FIREBASE_STORAGE",
    val driveFileId: String = "",
    val driveFileUrl: String = "",
    val driveFolderUrl: String = "",
    val reviewedAt: Timestamp? = null,
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null
) {
    /**
     * Matching ignores case and unknown values fall back, so "design" gives DESIGN and "" gives
     * DOCUMENT.
     */
    fun resolvedType(): ProjectFileType = ProjectFileType.fromRaw(fileType)
    fun resolvedReviewStatus(): DesignReviewStatus = DesignReviewStatus.fromRaw(reviewStatus)
    /**
     * The check ignores case, so "client" counts; the default "ADMIN" and any other value give
     * false.
     */
    fun isClientUpload(): Boolean = uploadedByRole.equals("CLIENT", ignoreCase = true)

    fun hasValidHttpsUrl(): Boolean {
        val u = fileUrl.trim()
        return u.startsWith("https://", ignoreCase = true) && u.length > 8
    }

    /**
     * fileUrl only needs to mention a Drive or Docs host, even without https, while driveFileUrl
     * must be a non-bare https link; driveFolderUrl is not checked.
     */
    fun hasGoogleDriveLink(): Boolean {
        val drive = driveFileUrl.trim()
        val url = fileUrl.trim()
        return (drive.startsWith("https://", ignoreCase = true) && drive.length > 8) ||
            url.contains("drive.google.com", ignoreCase = true) ||
            url.contains("docs.google.com", ignoreCase = true)
    }

    /**
     * Tries driveFileUrl, then a Drive or Docs fileUrl that also starts with https, then
     * driveFolderUrl; for example, an http Drive fileUrl is skipped.
     */
    fun resolvedDriveOpenUrl(): String? {
        val primary = driveFileUrl.trim()
        if (primary.startsWith("https://", ignoreCase = true) && primary.length > 8) return primary
        val url = fileUrl.trim()
        if ((url.contains("drive.google.com", ignoreCase = true) ||
                url.contains("docs.google.com", ignoreCase = true)) &&
            url.startsWith("https://", ignoreCase = true)
        ) {
            return url
        }
        // Null when the folder link is not a non-bare https link either.
        return driveFolderUrl.trim().takeIf { it.startsWith("https://", ignoreCase = true) && it.length > 8 }
    }
}
