package com.example.data.repository

import com.example.data.firebase.OperationType
import com.example.data.firebase.handleFirestoreError
import com.example.data.model.PaymentPlanOption
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

class PortalRepository(private val db: FirebaseFirestore) {

    // --- Service Requests ---

    // Validates and cleans the client's input, saves the request record, and mirrors a text copy of it.
    suspend fun submitServiceRequest(
        clientName: String,
        clientEmail: String,
        companyName: String,
        phone: String,
        serviceCategory: String,
        packageOption: String,
        packagePriceLabel: String,
        projectBrief: String,
        paymentPlan: PaymentPlanOption = PaymentPlanOption.PARTIAL_INSTALLMENTS
    ): Result<String> {
        // Starts as the collection path so errors raised before a document reference exists are
        // reported against the collection.
        var path = "service_requests"
        return try {
            val uid = requireUserId()

            // Cap all attacker-influenced inputs before writing.
            val cleanName = clientName.trim().ifBlank { "Acme Client" }.take(100)
            val cleanEmail = clientEmail.trim().ifBlank { "client@portal.example" }.take(150)
            val cleanCompany = companyName.trim().take(120)
            val cleanPhone = phone.trim().take(40)
            val cleanBrief = projectBrief.trim().take(1500)
            val cleanCategory = serviceCategory.trim().ifBlank { "Digital Service" }.take(80)
            // Checks run on the trimmed, capped values; a thrown IllegalArgumentException is
            // caught below and returned as Result.failure.
            if (cleanPhone.isEmpty()) throw IllegalArgumentException("Please enter your phone or WhatsApp number.")
            // A brief of four or fewer non-blank-edged characters is rejected.
            if (cleanBrief.length < 5) {
                throw IllegalArgumentException("Please describe your project requirements (at least 5 characters).")
            }

            // document() generates the ID locally, so the path and ID are known before any write
            // happens.
            val requestDocRef = db.collection("service_requests").document()
            path = requestDocRef.path

            val cleanPackageOption = packageOption.trim().ifBlank { "Custom" }.take(120)
            val cleanPackagePriceLabel = packagePriceLabel.trim().ifBlank { "Custom Quote" }.take(80)

            val requestData = mapOf(
                "userId" to uid,
                "clientName" to cleanName,
                "clientEmail" to cleanEmail,
                "companyName" to cleanCompany,
                "phone" to cleanPhone,
                "serviceCategory" to cleanCategory,
                "packageOption" to cleanPackageOption,
                "packagePriceLabel" to cleanPackagePriceLabel,
                "projectBrief" to cleanBrief,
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
            // Awaited so the text mirror is only built after the request record is saved; a failed
            // save skips it.
            requestDocRef.set(requestData).await()
            val requestId = requestDocRef.id

            // --- Mirror service request details as a text record ---
            val safeShortId = requestDocRef.id.take(8)
            val fileName = "Service_Request_${safeShortId}.txt"
            val recordContent = buildString {
                appendLine("ACME STUDIO — SERVICE INQUIRY")
                appendLine("Request ID: ${requestDocRef.id}")
                appendLine("Client: $cleanName ($cleanEmail)")
                if (cleanCompany.isNotBlank()) appendLine("Company: $cleanCompany")
                appendLine("Phone / WhatsApp: $cleanPhone")
                appendLine("Service: $cleanCategory — $packageOption ($packagePriceLabel)")
                appendLine("Payment Plan: ${paymentPlan.label}")
                appendLine("Brief:")
                appendLine(cleanBrief)
            }
            mirrorRecordSafely(
                cleanEmail,
                requestId,
                "Service Requests",
                "SERVICE_REQUEST",
                fileName,
                recordContent
            )

            // The caller receives the generated document ID.
            Result.success(requestId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, path)
            Result.failure(e)
        }
    }

}
