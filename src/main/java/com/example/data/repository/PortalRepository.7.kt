package com.example.data.repository

import com.example.data.firebase.OperationType
import com.example.data.firebase.handleFirestoreError
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

class PortalRepository(
    private val db: FirebaseFirestore,
    private val auth: FirebaseAuth
) {

    // ═══════════════════════════════════════════════════════════════════
    //  CLIENT ACTIONS — FEEDBACKS, REVIEWS, AND AUTO-SYNC MIRROR LOGGING
    // ═══════════════════════════════════════════════════════════════════

    /**
     * Updates project feedback from the client.
     * Updates the project in Firestore and mirrors a feedback record.
     */
    suspend fun submitProjectFeedback(projectId: String, feedback: String): Result<Unit> {
        // The path is only used to label errors.
        val path = "projects/$projectId"
        return try {
            requireUserId()
            require(projectId.isNotBlank()) { "Project ID cannot be blank." }
            val safeFeedback = feedback.trim()
            // Checked after trimming, so surrounding whitespace does not count; longer feedback is
            // rejected, not cut.
            require(safeFeedback.length <= 600) { "Feedback must be 600 characters or fewer." }

            db.collection("projects").document(projectId)
                .update(mapOf(
                    "clientFeedback" to safeFeedback,
                    "updatedAt" to FieldValue.serverTimestamp()
                ))
                .await()

            // Mirror the feedback record to Drive
            val clientEmail = auth.currentUser?.email?.takeIf { it.isNotBlank() } ?: "client@northwind.example"
            val projectTitle = "Project_$projectId"
            val timeTag = "Client_Feedback_${System.currentTimeMillis()}.txt"
            val content = buildString {
                appendLine("NORTHWIND STUDIO — CLIENT FEEDBACK")
                appendLine("Project ID: $projectId")
                appendLine("Client Email: $clientEmail")
                appendLine("Feedback: $safeFeedback")
            }
            // The mirror record is only built after the Firestore update has finished, so a failed
            // update never produces a feedback file.
            mirrorRecordSafely(clientEmail, projectId, projectTitle, "CLIENT_FEEDBACK", timeTag, content)
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.handleFirestoreError(OperationType.UPDATE, path)
            Result.failure(e)
        }
    }

    /**
     * Submits a client design review (APPROVED or REJECTED with notes).
     * Updates the project file and mirrors a record of the review.
     */
    suspend fun reviewDesignFile(fileId: String, approved: Boolean, note: String): Result<Unit> {
        val path = "project_files/$fileId"
        return try {
            requireUserId()
            require(fileId.isNotBlank()) { "File ID cannot be blank." }
            // Unlike feedback, an overlong note is silently truncated to 600 characters rather
            // than rejected.
            val cleanNote = note.trim().take(600)
            // Approval may have an empty note, but a rejection must say why.
            require(approved || cleanNote.isNotEmpty()) { "Please provide revision notes explaining why you are rejecting this design." }

            val designStatus = if (approved) "APPROVED" else "REJECTED"
            db.collection("project_files").document(fileId)
                .update(mapOf(
                    "reviewStatus" to designStatus,
                    "reviewNote" to cleanNote,
                    "reviewedAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                ))
                .await()

            // Mirror the review record to Drive
            val clientEmail = auth.currentUser?.email?.takeIf { it.isNotBlank() } ?: "client@northwind.example"
            // Only the first 10 ID characters are kept, e.g. "abcdefghijkl" approved gives
            // "Design_File_Review_abcdefghij_APPROVED.txt".
            val fileTitle = "Design_File_Review_${fileId.take(10)}_$designStatus.txt"
            val receiptBody = buildString {
                appendLine("NORTHWIND STUDIO — DESIGN FILE REVIEW")
                appendLine("File ID: $fileId")
                appendLine("Client Email: $clientEmail")
                appendLine("Decision: $designStatus")
                appendLine("Revision / Approval Note: ${cleanNote.ifBlank { "Approved by client." }}")
            }
            // All reviews share one fixed project ID and title rather than the file's own project.
            mirrorRecordSafely(
                clientEmail = clientEmail,
                projectId = "design_review",
                projectTitle = "Design Reviews",
                category = "DESIGN_REVIEW",
                fileName = fileTitle,
                recordContent = receiptBody
            )
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.handleFirestoreError(OperationType.UPDATE, path)
            Result.failure(e)
        }
    }

}
