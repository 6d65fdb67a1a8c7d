package com.example.data.repository

import com.example.data.firebase.OperationType
import com.example.data.firebase.handleFirestoreError
import com.example.data.model.PaymentPlanOption
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

class PortalRepository(private val db: FirebaseFirestore) {

    /**
     * Saves a new client project and its service request in one batch, then mirrors a text
     * record of the project brief. Returns the project id and the request id.
     */
    suspend fun submitNewProject(
        clientName: String,
        clientEmail: String,
        companyName: String,
        phone: String,
        projectTitle: String,
        serviceCategory: String,
        packageOption: String,
        packagePriceLabel: String,
        projectBrief: String,
        paymentPlan: PaymentPlanOption
    ): Result<Pair<String, String>> {
        // Starts at the collection name so failures before any reference exists, such as a missing
        // user or rejected input, are still reported with a path; it becomes the project document
        // path once the ids are generated.
        var lastPath = "projects"
        return try {
            val uid = requireUserId()

            // Each field is trimmed, replaced with a default if blank, then cut to a length cap,
            // in that order, so the defaults are never truncated and the checks below see the
            // capped values.
            val safeClientName = clientName.trim().ifBlank { "Brightpath Client" }.take(100)
            val safeClientEmail = clientEmail.trim().ifBlank { "client@brightpath.example" }.take(150)
            val safeCompanyName = companyName.trim().take(120)
            val safePhone = phone.trim().take(40)
            val safeProjectTitle = projectTitle.trim().take(120)
            val safeCategory = serviceCategory.trim().ifBlank { "Digital Service" }.take(80)
            val safePackage = "$packageOption ($packagePriceLabel)".trim().take(100)
            // Capped at 1500 here, but the request copy prepends "[title] " and caps at 1500
            // again, so a full-length brief loses its last characters in that copy.
            val safeProjectBrief = projectBrief.trim().take(1500)

            // Project payload input validation
            if (safeProjectTitle.length < 2) {
                // These exceptions are caught below and returned as a failure, so their messages
                // reach the caller as user-facing text.
                throw IllegalArgumentException("Please enter a project title (at least 2 characters).")
            }
            if (safePhone.isEmpty()) {
                throw IllegalArgumentException("Please enter your phone or WhatsApp number.")
            }
            if (safeProjectBrief.length < 5) {
                throw IllegalArgumentException("Please describe your project requirements (at least 5 characters).")
            }

            // document() creates the ids locally, so both ids exist before the commit and can be
            // cross-referenced in the brief.
            val projectRef = db.collection("projects").document()
            val requestRef = db.collection("service_requests").document()
            lastPath = projectRef.path

            // Default project milestones
            val defaultMilestones = listOf(
                "Discovery & Brief Review",
                "Design & Strategy",
                "Build & Execution",
                "Client Review",
                "Final Delivery"
            )

            // 1. Create a live client project tracking doc in 'projects'
            val initialProjectData = mapOf<String, Any>(
                "userId" to uid,
                "clientName" to safeClientName,
                "clientEmail" to safeClientEmail,
                "title" to safeProjectTitle,
                "serviceCategory" to safeCategory,
                "packageName" to safePackage,
                "status" to "DISCOVERY",
                "progressPercent" to 0L,
                "currentMilestone" to "Project Brief Submitted",
                "nextMilestone" to "Team Review & Kickoff",
                "targetDate" to "Pending Kickoff",
                "latestUpdate" to "Project received by Brightpath Studio Admin Portal. Payment plan: ${paymentPlan.label}.",
                "milestones" to defaultMilestones,
                "completedMilestones" to emptyList<String>(),
                "clientFeedback" to "",
                "paymentPlan" to paymentPlan.name,
                "paymentPlanLabel" to paymentPlan.label.take(100),
                "paymentScheduleSummary" to paymentPlan.scheduleSummary.take(300),
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            )

            // 2. Create a corresponding service request in 'service_requests'
            val initialRequestData = mapOf<String, Any>(
                "userId" to uid,
                "clientName" to safeClientName,
                "clientEmail" to safeClientEmail,
                "companyName" to safeCompanyName,
                "phone" to safePhone,
                "serviceCategory" to safeCategory,
                "packageOption" to packageOption.trim().ifBlank { "Custom" }.take(120),
                "packagePriceLabel" to packagePriceLabel.trim().ifBlank { "Custom Quote" }.take(80),
                "projectBrief" to "[$safeProjectTitle] $safeProjectBrief".take(1500),
                "status" to "PENDING",
                "paymentMethod" to paymentPlan.label.take(120),
                "paymentPlan" to paymentPlan.name,
                "paymentOption" to paymentPlan.name,
                "paymentStatus" to "PENDING",
                "paymentPlanLabel" to paymentPlan.label.take(120),
                "paymentScheduleSummary" to paymentPlan.scheduleSummary.take(300),
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            )

            // 3. Commit both documents in one batch
            val batch = db.batch()
            // Batched so both documents are written or neither is; the server timestamps are
            // filled in at commit.
            batch.set(projectRef, initialProjectData)
            batch.set(requestRef, initialRequestData)
            batch.commit().await()

            // 4. Mirror a text record of the project brief
            val fileTitle = "Project_Brief_${projectRef.id.take(8)}.txt"

            // Build the text project brief
            val summaryBuilder = StringBuilder()
            summaryBuilder.appendLine("BRIGHTPATH STUDIO — NEW CLIENT PROJECT BRIEF")
            summaryBuilder.appendLine("Project ID: ${projectRef.id}")
            summaryBuilder.appendLine("Request ID: ${requestRef.id}")
            summaryBuilder.appendLine("Project Title: $safeProjectTitle")
            summaryBuilder.appendLine("Client Name: $safeClientName")
            summaryBuilder.appendLine("Client Email: $safeClientEmail")
            if (safeCompanyName.isNotBlank()) summaryBuilder.appendLine("Company / Brand: $safeCompanyName")
            summaryBuilder.appendLine("Phone / WhatsApp: $safePhone")
            summaryBuilder.appendLine("Service Category: $safeCategory")
            summaryBuilder.appendLine("Package: $safePackage")
            summaryBuilder.appendLine("Payment Method: ${paymentPlan.label}")
            summaryBuilder.appendLine("Payment Schedule: ${paymentPlan.scheduleSummary}")
            summaryBuilder.appendLine("")
            summaryBuilder.appendLine("Project Requirements & Brief:")
            summaryBuilder.appendLine(safeProjectBrief)
            val fileContent = summaryBuilder.toString()

            // Runs only after the commit succeeded. Any exception it throws becomes a failure
            // result even though both documents are already saved.
            mirrorRecordSafely(
                clientEmail = safeClientEmail,
                projectId = projectRef.id,
                projectTitle = safeProjectTitle,
                category = "PROJECT_BRIEF",
                fileName = fileTitle,
                recordContent = fileContent
            )

            // First is the project id, second the request id.
            Result.success(Pair(projectRef.id, requestRef.id))
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not turned into a failure result or reported
            // as a Firestore error.
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, lastPath)
            Result.failure(e)
        }
    }

}
