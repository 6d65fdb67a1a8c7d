/*
 * Lists the invoice lifecycle states, each with a display label; fromRaw maps a stored name back
 * to its state, ignoring case.
 */
package com.example.data.model

enum class InvoiceStatus(val label: String) {
    DRAFT("Draft"),
    SENT("Awaiting Payment"),
    APPROVED("Approved • Ready to Pay"),
    PAYMENT_SUBMITTED("Payment Sent for Approval"),
    PAID("Paid & Verified"),
    REJECTED("Receipt Revision Needed");

    companion object {
        /** Unknown or missing values fall back to [SENT]. */
        fun fromRaw(raw: String?): InvoiceStatus =
            entries.firstOrNull { it.name.equals(raw, ignoreCase = true) } ?: SENT
    }
}
