package com.example.data.repository

import com.example.data.firebase.OperationType
import com.example.data.firebase.handleFirestoreError
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

class PortalRepository(private val db: FirebaseFirestore, private val auth: FirebaseAuth) {

    suspend fun reviewProjectDesignStage(
        projectId: String,
        approved: Boolean,
        note: String
    ): Result<Unit> {
        val path = "projects/$projectId"
        return try {
            requireUserId()
            require(projectId.isNotBlank()) { "Project ID cannot be blank." }

            // The note is trimmed and capped at 600 characters before the rejection check, so a
            // note of only whitespace counts as empty.
            val cleanNote = note.trim().take(600)
            if (!approved && cleanNote.isEmpty()) {
                throw IllegalArgumentException("Please describe the design changes needed before rejecting.")
            }

            val statusStr = if (approved) "ACCEPTED" else "REJECTED"
            val prefix = if (approved) {
                if (cleanNote.isNotBlank()) "[Design Accepted] $cleanNote" else "[Design Accepted] Approved by client."
            } else {
                "[Design Rejected] $cleanNote"
            }
            // The tag is added after the note was capped, so the result is capped again. A
            // 600-character rejection note plus "[Design Rejected] " (18 characters) gives 618,
            // cut back to 600, which drops the last 18 characters of the note.
            val formattedFeedback = prefix.take(600)

            db.collection("projects").document(projectId).update(
                mapOf(
                    "designApprovalStatus" to statusStr,
                    "designReviewNote" to cleanNote,
                    "clientFeedback" to formattedFeedback,
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()

            // Mirror a text record of the decision
            val clientEmail = auth.currentUser?.email?.takeIf { it.isNotBlank() } ?: "client@portal.example"
            val category = "PROJECT_DESIGN_REVIEW"
            // The millisecond timestamp keeps file names apart when the same project is reviewed
            // more than once.
            val fileName = "Project_Design_Review_${statusStr}_${System.currentTimeMillis()}.txt"
            val recordContent = buildString {
                appendLine("BRIGHTPATH STUDIO — MID-PROCESS DESIGN DECISION")
                appendLine("Project ID: $projectId")
                appendLine("Client Email: $clientEmail")
                appendLine("Design Status: $statusStr")
                appendLine("Review Note: ${cleanNote.ifBlank { "Approved by client." }}")
            }
            // This runs only after the update has completed. If the update throws, no record is
            // written.
            mirrorRecordSafely(
                clientEmail = clientEmail,
                projectId = projectId,
                projectTitle = "Project_$projectId",
                category = category,
                fileName = fileName,
                recordContent = recordContent
            )

            Result.success(Unit)
        } catch (ce: CancellationException) {
            // Cancellation is rethrown so coroutine cancellation keeps propagating instead of
            // becoming a failed Result.
            throw ce
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, path)
            Result.failure(e)
        }
    }
}
