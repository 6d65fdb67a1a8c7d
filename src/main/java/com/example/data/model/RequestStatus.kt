/*
 * Maps stored request status names to constants that carry display labels.
 */
package com.example.data.model

/**
 * Lifecycle states for submitted service requests.
 */
enum class RequestStatus(val label: String) {
    PENDING("Pending Review"),
    REVIEWED("Under Review"),
    APPROVED("Approved"),
    DECLINED("Declined");

    companion object {
        fun fromRaw(raw: String): RequestStatus {
            // Matches names, not labels, ignoring case; e.g. "approved" gives APPROVED, while
            // unknown or blank text gives PENDING.
            return entries.firstOrNull { it.name.equals(raw, ignoreCase = true) } ?: PENDING
        }
    }
}
