package com.example.data.repository

import com.example.data.firebase.OperationType
import com.example.data.firebase.handleFirestoreError
import com.example.data.model.ClientInvoice
import com.example.data.model.PendingUploadAttachment
import com.example.data.model.UploadProgressState
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

class PortalRepository(
    private val db: FirebaseFirestore,
    private val auth: FirebaseAuth
) {
    suspend fun submitPaymentForExistingInvoice(
        invoice: ClientInvoice,
        paymentChannel: String,
        paymentReference: String,
        paymentNote: String,
        receiptAttachment: PendingUploadAttachment?,
        onProgress: (UploadProgressState) -> Unit = {}
    ): Result<Unit> {
        val path = "invoices/${invoice.id}"
        // Built outside the try so the catch block can report the document path even when
        // validation fails.
        try {
            val userId = requireUserId()

            if (invoice.id.isBlank()) {
                throw IllegalArgumentException("Invoice ID cannot be blank.")
            }

            // Whitespace-only input falls back to "Bank Transfer"; longer values are cut to 80
            // characters.
            val cleanChannel = paymentChannel.trim().ifBlank { "Bank Transfer" }.take(80)
            val cleanReference = paymentReference.trim().take(160)
            val cleanNote = paymentNote.trim().take(600)

            // Either a reference or a receipt is required; the reference is trimmed first, so a
            // reference of only spaces counts as missing.
            if (cleanReference.isEmpty() && receiptAttachment == null) {
                throw IllegalArgumentException("Please enter a transaction reference ID or attach a payment receipt.")
            }

            // The signed-in user's email takes precedence; the invoice's stored email is used only
            // when that is absent or blank.
            val clientEmail = auth.currentUser?.email?.takeIf { it.isNotBlank() } ?: invoice.clientEmail
            val safeClientEmail = clientEmail.take(150)

            // Start from the invoice's current URLs so they are kept when no receipt is uploaded
            // or the upload returns blanks.
            var attachmentUrl = invoice.paymentReceiptUrl
            var driveFileUrl = invoice.driveFileUrl
            var driveFolderUrl = invoice.driveFolderUrl

            val projectTitle = invoice.projectTitle.ifBlank { invoice.title }

            if (receiptAttachment != null) {
                val fileName = "receipt_${invoice.id}"
                val uploadAttachmentResult = uploadSingleAttachmentWithDriveSync(
                    userId,
                    safeClientEmail,
                    invoice.projectId,
                    projectTitle,
                    fileName,
                    receiptAttachment,
                    "INVOICE_RECEIPT",
                    0,
                    1,
                    onProgress
                )
                attachmentUrl = uploadAttachmentResult.first
                if (uploadAttachmentResult.second.driveFileUrl.isNotBlank()) {
                    driveFileUrl = uploadAttachmentResult.second.driveFileUrl
                }
                if (uploadAttachmentResult.second.driveFolderUrl.isNotBlank()) {
                    driveFolderUrl = uploadAttachmentResult.second.driveFolderUrl
                }

                onProgress(UploadProgressState(false))
            }

            // Create record content for payment mirroring
            val content = buildString {
                appendLine("EXAMPLE STUDIO — INVOICE PAYMENT SUBMISSION")
                appendLine("Invoice ID: ${invoice.id}")
                appendLine("Invoice Number: ${invoice.invoiceNumber.ifBlank { invoice.id }}")
                appendLine("Title: ${invoice.title}")
                appendLine("Project: $projectTitle (${invoice.projectId})")
                appendLine("Client: ${invoice.clientName.ifBlank { "Example Client" }} ($safeClientEmail)")
                appendLine("Amount: ${invoice.amountLabel} ${invoice.currency}")
                appendLine("Stage: ${invoice.resolvedStage().label}")
                appendLine("Payment Plan: ${invoice.resolvedPaymentPlan()?.label ?: invoice.paymentPlan}")
                appendLine("Payment Channel: $cleanChannel")
                appendLine("Transaction Reference: ${cleanReference.ifBlank { "Attached Receipt" }}")
                if (cleanNote.isNotBlank()) {
                    appendLine("Client Note: $cleanNote")
                }
                if (attachmentUrl.isNotBlank()) {
                    appendLine("Receipt URL: $attachmentUrl")
                }
            }

            val mirrorResult = mirrorRecordSafely(
                clientEmail = safeClientEmail,
                projectId = invoice.projectId,
                projectTitle = projectTitle,
                category = "INVOICE_PAYMENT",
                fileName = "Invoice_${invoice.invoiceNumber.ifBlank { invoice.id }}_PAYMENT_SUBMITTED.txt",
                recordContent = content
            )

            // Mirror URLs only fill gaps; URLs from the receipt upload or the invoice take
            // priority.
            if (driveFileUrl.isBlank() && mirrorResult.driveFileUrl.isNotBlank()) {
                driveFileUrl = mirrorResult.driveFileUrl
            }
            if (driveFolderUrl.isBlank() && mirrorResult.driveFolderUrl.isNotBlank()) {
                driveFolderUrl = mirrorResult.driveFolderUrl
            }

            val updatePayload = mutableMapOf<String, Any?>(
                "status" to "PAYMENT_SUBMITTED",
                "paymentChannel" to cleanChannel,
                "paymentReference" to cleanReference,
                "paymentNote" to cleanNote,
                "updatedAt" to FieldValue.serverTimestamp()
            )
            // Only https URLs are written; otherwise the stored field is left unchanged rather
            // than cleared.
            if (attachmentUrl.isNotBlank() && attachmentUrl.startsWith("https://", ignoreCase = true)) {
                updatePayload["paymentReceiptUrl"] = attachmentUrl
            }
            if (driveFileUrl.isNotBlank() && driveFileUrl.startsWith("https://", ignoreCase = true)) {
                updatePayload["driveFileUrl"] = driveFileUrl
            }

            // Firestore update fails if the invoice document does not exist, and that failure is
            // returned as Result.failure.
            db.collection("invoices").document(invoice.id).update(updatePayload).await()

            return Result.success(Unit)
        } catch (e: CancellationException) {
            onProgress(UploadProgressState(false))
            throw e
        } catch (e: Exception) {
            onProgress(UploadProgressState(false))
            handleFirestoreError(e, OperationType.UPDATE, path)
            return Result.failure(e)
        }
    }
}
