package com.example.data.repository

import com.example.data.firebase.OperationType
import com.example.data.firebase.handleFirestoreError
import com.example.data.model.ClientProject
import com.example.data.model.InstallmentStage
import com.example.data.model.PendingUploadAttachment
import com.example.data.model.UploadProgressState
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

class PortalRepository(private val db: FirebaseFirestore, private val auth: FirebaseAuth) {

    /**
     * Creates a client payment invoice: uploads the optional receipt, mirrors a text record of the
     * invoice to Drive and stores the invoice document in Firestore. Returns the new invoice id.
     */
    suspend fun createClientPaymentInvoice(
        project: ClientProject,
        stage: InstallmentStage,
        amountLabel: String,
        paymentChannel: String,
        paymentReference: String,
        paymentNote: String,
        receiptAttachment: PendingUploadAttachment?,
        onProgress: ((UploadProgressState) -> Unit) = {}
    ): Result<String> {
        var docPathForError = "invoices"
        return try {
            val uid = requireUserId()
            if (project.id.isBlank()) throw IllegalArgumentException("Please select a project for this payment.")
            val safeAmountLabel = amountLabel.trim().take(60)
            val channelRaw = paymentChannel.trim()
            // A blank channel falls back to the default before the length limit is applied.
            val safePaymentChannel = if (channelRaw.isBlank()) "Bank Transfer" else channelRaw
            val safePaymentChannel2 = safePaymentChannel.take(80)
            val safePaymentReference = paymentReference.trim().take(160)
            val safePaymentNote = paymentNote.trim().take(600)

            if (safeAmountLabel.isEmpty()) throw IllegalArgumentException("Please enter the payment amount (e.g. 15,000 PKR).")
            // At least one proof of payment is required: a reference ID or a receipt.
            if (safePaymentReference.isEmpty() && receiptAttachment == null) {
                throw IllegalArgumentException("Please enter a transaction reference ID or attach a payment receipt.")
            }

            val currentUser = auth.currentUser
            // Signed-in account details win; the project's stored client name and email are the
            // fallback when they are blank.
            val displayName = currentUser?.displayName?.takeIf { it.isNotBlank() } ?: project.clientName
            val safeClientName = (displayName.ifBlank { "Acme Client" }).take(100)
            val email = currentUser?.email?.takeIf { it.isNotBlank() } ?: project.clientEmail
            val safeClientEmail = (email.ifBlank { "client@acmeworks.example" }).take(150)
            val projectTitle = project.title.trim().ifBlank { "Project" }.take(120)

            // document() only assigns a client-side id without writing anything, so the id can
            // name the receipt and invoice number before the single set() below.
            val docRef = db.collection("invoices").document()
            // From here on, failures are reported against this invoice document instead of the
            // bare collection path.
            docPathForError = docRef.path
            // The invoice number comes from the first six id characters, uppercased; an id
            // starting "aB3xYz" gives "PAY-AB3XYZ".
            val shortId = docRef.id.take(6).uppercase()
            val invoiceNumber = "PAY-$shortId"

            var paymentReceiptUrl = ""
            var driveFileUrl = ""
            var driveFolderUrl = ""

            if (receiptAttachment != null) {
                val (url, driveRes) = uploadSingleAttachmentWithDriveSync(
                    uid, safeClientEmail, project.id, projectTitle, "receipt_${docRef.id}", receiptAttachment, "INVOICE_RECEIPT", 0, 1, onProgress
                )
                paymentReceiptUrl = url
                driveFileUrl = driveRes.driveFileUrl
                driveFolderUrl = driveRes.driveFolderUrl
                // Progress is cleared as soon as the receipt upload finishes, before the record
                // mirroring and the Firestore write.
                onProgress(UploadProgressState(isUploading = false))
            }

            val planOption = project.resolvedPaymentPlan()
            // Without a resolved plan, derive it from the installment stage; custom stages keep it empty
            val planKey = planOption?.name ?: when (stage) {
                InstallmentStage.FULL_ADVANCE -> "FULL_ADVANCE"
                InstallmentStage.HALF_START, InstallmentStage.HALF_COMPLETION -> "HALF_ADVANCE"
                InstallmentStage.PART_1_START, InstallmentStage.PART_2_DESIGN_APPROVED, InstallmentStage.PART_3_COMPLETION -> {
                    "PARTIAL_INSTALLMENTS"
                }
                InstallmentStage.CUSTOM -> ""
            }

            val invoiceTitle = "$projectTitle — ${stage.label}".take(160)
            val trackerContent = buildString {
                append("ACME WORKS — CLIENT PAYMENT INVOICE").append('\n')
                append("Invoice Number: $invoiceNumber").append('\n')
                append("Title: $invoiceTitle").append('\n')
                append("Project: $projectTitle (${project.id})").append('\n')
                append("Client: $safeClientName ($safeClientEmail)").append('\n')
                append("Amount: $safeAmountLabel PKR").append('\n')
                append("Payment Plan: $planKey").append('\n')
                append("Installment Stage: ${stage.label} (${stage.partNumber} of ${stage.totalParts})").append('\n')
                append("Payment Channel: $safePaymentChannel2").append('\n')
                // A blank reference can only reach here with a receipt attached, because of the
                // check above.
                append("Transaction Reference: ${safePaymentReference.ifBlank { "Attached Receipt" }}").append('\n')
                if (safePaymentNote.isNotBlank()) append("Client Note: $safePaymentNote").append('\n')
                if (paymentReceiptUrl.isNotBlank()) append("Receipt URL: $paymentReceiptUrl").append('\n')
            }
            val driveRec = mirrorRecordSafely(
                safeClientEmail, project.id, projectTitle, "CLIENT_INVOICE", "Invoice_$invoiceNumber.txt", trackerContent
            )
            // URLs from the receipt upload take precedence; the text record's URLs only fill
            // fields that are still blank.
            if (driveFileUrl.isBlank() && driveRec.driveFileUrl.isNotBlank()) driveFileUrl = driveRec.driveFileUrl
            if (driveFolderUrl.isBlank() && driveRec.driveFolderUrl.isNotBlank()) driveFolderUrl = driveRec.driveFolderUrl

            val dataMap = mutableMapOf<String, Any>(
                "invoiceNumber" to invoiceNumber,
                "projectId" to project.id,
                "projectTitle" to projectTitle,
                "userId" to uid,
                "clientName" to safeClientName,
                "clientEmail" to safeClientEmail,
                "title" to invoiceTitle,
                "paymentPlan" to planKey,
                "installmentStage" to stage.name,
                "installmentNumber" to stage.partNumber,
                "totalParts" to stage.totalParts,
                "amountLabel" to safeAmountLabel,
                "currency" to "PKR",
                "status" to "PAYMENT_SUBMITTED",
                "paymentChannel" to safePaymentChannel2,
                "paymentReference" to safePaymentReference,
                "paymentNote" to safePaymentNote,
                "createdByRole" to "CLIENT",
                "sentBy" to safeClientEmail,
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            )
            // Optional URL fields are left out of the document rather than stored as empty
            // strings.
            if (paymentReceiptUrl.isNotBlank()) dataMap["paymentReceiptUrl"] = paymentReceiptUrl
            if (driveFileUrl.isNotBlank()) dataMap["driveFileUrl"] = driveFileUrl
            if (driveFolderUrl.isNotBlank()) dataMap["driveFolderUrl"] = driveFolderUrl

            // The document is written last, so a throwing receipt upload leaves no invoice
            // document behind.
            docRef.set(dataMap).await()
            Result.success(docRef.id)
        } catch (ce: CancellationException) {
            onProgress(UploadProgressState(isUploading = false))
            throw ce
        } catch (e: Exception) {
            // Any other exception is reported through handleFirestoreError and returned as a
            // failure rather than thrown.
            onProgress(UploadProgressState(isUploading = false))
            handleFirestoreError(e, OperationType.CREATE, docPathForError)
            Result.failure(e)
        }
    }

}
