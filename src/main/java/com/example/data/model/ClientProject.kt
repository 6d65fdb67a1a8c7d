/*
 * Firestore document model for a client project, with a default for every field so it can be built
 * from a snapshot. Status, design approval, payment plan and Drive link are stored as raw strings,
 * and the resolve methods turn them into enums or a checked URL when read. Fields in the document
 * that have no property here are ignored, and null timestamps are filled in by the server on
 * write.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

@IgnoreExtraProperties
data class ClientProject(
    @DocumentId
    val id: String = "",
    val userId: String = "",
    val clientName: String = "",
    val clientEmail: String = "",
    val title: String = "",
    val serviceCategory: String = "",
    val packageName: String = "",
    /** Raw status string, resolved through [ProjectStatus]. */
    val status: String = "IN_PROGRESS",
    val progressPercent: Long = 0,
    val currentMilestone: String = "",
    val nextMilestone: String = "",
    val targetDate: String = "",
    val latestUpdate: String = "",
    val milestones: List<String> = emptyList(),
    val completedMilestones: List<String> = emptyList(),
    val clientFeedback: String = "",
    val designApprovalStatus: String = "",
    val designReviewNote: String = "",
    val paymentPlan: String = "",
    val paymentPlanLabel: String = "",
    val paymentScheduleSummary: String = "",
    /** HTTPS link to the project's Drive folder. */
    val driveFolderUrl: String = "",
    @ServerTimestamp
    val createdAt: Timestamp? = null,
    @ServerTimestamp
    val updatedAt: Timestamp? = null,
) {
    fun resolvedStatus(): ProjectStatus = ProjectStatus.fromRaw(status)

    /** Progress as an Int clamped to 0..100. */
    fun clampedProgress(): Int = progressPercent.toInt().coerceIn(0, 100)

    /**
     * Unlike the lenient parser, this returns null for a blank or unrecognized value, so callers
     * can tell a missing approval from a pending one.
     */
    fun resolvedDesignApproval(): DesignReviewStatus? =
        DesignReviewStatus.fromOptionalRaw(designApprovalStatus)

    fun resolvedPaymentPlan(): PaymentPlanOption? = PaymentPlanOption.fromRaw(paymentPlan)

    /** Returns a trimmed Drive URL only when it is a valid https link; null otherwise. */
    fun resolvedDriveFolderUrl(): String? {
        val raw = driveFolderUrl.trim()
        return if (raw.startsWith("https://", ignoreCase = true) && raw.length > 8) raw else null
    }
}
