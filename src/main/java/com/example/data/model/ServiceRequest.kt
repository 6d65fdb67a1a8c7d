/*
 * Firestore request record whose fields all have defaults; status and payment fields stay raw
 * strings, and the resolve methods derive typed or display values, preferring stored text over
 * plan-derived fallbacks.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * A service request document stored in Firestore.
 */
@IgnoreExtraProperties
data class ServiceRequest(
    @DocumentId val id: String = "",
    val userId: String = "",
    val clientName: String = "",
    val clientEmail: String = "",
    val companyName: String = "",
    val phone: String = "",
    val serviceCategory: String = "",
    val packageOption: String = "",
    val packagePriceLabel: String = "",
    val projectBrief: String = "",
    val status: String = RequestStatus.PENDING.name,
    val paymentMethod: String = "",
    val paymentPlan: String = "",
    val paymentOption: String = "",
    val paymentStatus: String = "",
    val paymentPlanLabel: String = "",
    val paymentScheduleSummary: String = "",
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null
) {
    /**
     * Unknown or blank status text resolves to PENDING.
     */
    fun resolvedStatus(): RequestStatus = RequestStatus.fromRaw(status)

    /**
     * paymentOption wins when non-blank; otherwise paymentPlan is parsed, and the result may be
     * null.
     */
    fun resolvedPaymentPlan(): PaymentPlanOption? =
        PaymentPlanOption.fromRaw(paymentOption.ifBlank { paymentPlan })

    /**
     * Fallback order: paymentPlanLabel, then paymentMethod, then the resolved plan's label, else
     * an empty string.
     */
    fun resolvedPaymentPlanLabel(): String =
        paymentPlanLabel.ifBlank { paymentMethod.ifBlank { resolvedPaymentPlan()?.label.orEmpty() } }

    /**
     * A blank stored summary is replaced by the resolved plan's summary, or by an empty string
     * when no plan resolves.
     */
    fun resolvedPaymentScheduleSummary(): String =
        paymentScheduleSummary.ifBlank { resolvedPaymentPlan()?.scheduleSummary.orEmpty() }
}
