package com.example.data.model

/**
 * fromRaw matches constant names, not labels, so stored values must use names like APPROVED.
 */
enum class ClientApprovalStatus(val label: String) {
    PENDING("Pending Approval"),
    APPROVED("Approved Verified Client"),
    DECLINED("Declined");

    companion object {
        // Case-insensitive lookup by name; unknown or missing values fall back to PENDING
        fun fromRaw(raw: String?): ClientApprovalStatus {
            return entries.find { it.name.equals(raw, ignoreCase = true) } ?: PENDING
        }
    }
}
