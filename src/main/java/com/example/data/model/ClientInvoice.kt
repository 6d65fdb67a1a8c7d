package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Document fields with no matching property are skipped on read, id comes from the document's own
 * ID, and null createdAt and updatedAt are filled by the server on write.
 */
@IgnoreExtraProperties
data class ClientInvoice(
    @DocumentId val id: String = "",
    val invoiceNumber: String = "",
    val projectId: String = "",
    val projectTitle: String = "",
    val userId: String = "",
    val clientName: String = "",
    val clientEmail: String = "",
    val title: String = "",
    val paymentPlan: String = "",
    val installmentStage: String = "CUSTOM",
    val installmentNumber: Long = 1L,
    val totalParts: Long = 1L,
    val amountLabel: String = "",
    val currency: String = "PKR",
    val status: String = "SENT",
    val dueDate: String = "",
    val dueDateLabel: String = "",
    val notes: String = "",
    val invoiceFileUrl: String = "",
    val driveFileUrl: String = "",
    val driveFolderUrl: String = "",
    val paymentChannel: String = "",
    val paymentReference: String = "",
    val paymentNote: String = "",
    val paymentReceiptUrl: String = "",
    val createdByRole: String = "ADMIN",
    val sentBy: String = "",
    val approvedBy: String = "",
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null,
    val paidAt: Timestamp? = null
) {
    fun resolvedStatus(): InvoiceStatus = InvoiceStatus.fromRaw(status)

    fun resolvedStage(): InstallmentStage = InstallmentStage.fromRaw(installmentStage)

    fun resolvedPaymentPlan(): PaymentPlanOption? = PaymentPlanOption.fromRaw(paymentPlan)

    /**
     * A non-blank label wins; otherwise the raw dueDate is returned.
     */
    fun resolvedDueDate(): String = dueDateLabel.ifBlank { dueDate }

    /**
     * Submission is allowed in exactly three states, REJECTED among them.
     */
    fun canClientSubmitPayment(): Boolean {
        val current = resolvedStatus()
        return current == InvoiceStatus.SENT ||
            current == InvoiceStatus.APPROVED ||
            current == InvoiceStatus.REJECTED
    }

    fun hasInvoiceDocumentUrl(): Boolean {
        val u = invoiceFileUrl.trim()
        return u.startsWith("https://", ignoreCase = true) && u.length > 8
    }

    fun hasPaymentReceiptUrl(): Boolean {
        val u = paymentReceiptUrl.trim()
        return u.startsWith("https://", ignoreCase = true) && u.length > 8
    }

    fun hasDriveUrl(): Boolean {
        // The folder URL is tested only when the file URL is blank; a non-blank file URL is judged
        // alone.
        val u = driveFileUrl.trim().ifBlank { driveFolderUrl.trim() }
        return u.startsWith("https://", ignoreCase = true) && u.length > 8
    }

    /**
     * Checks each URL on its own, returning a valid file URL first, then a valid folder URL, else
     * null.
     */
    fun resolvedDriveOpenUrl(): String? {
        val file = driveFileUrl.trim()
        if (file.startsWith("https://", ignoreCase = true) && file.length > 8) return file
        val folder = driveFolderUrl.trim()
        if (folder.startsWith("https://", ignoreCase = true) && folder.length > 8) return folder
        return null
    }
}
