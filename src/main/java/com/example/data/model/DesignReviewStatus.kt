/*
 * Maps stored approval strings to three review states, each with a display label. fromRaw is
 * lenient and falls back to pending. fromOptionalRaw is strict and returns null for blank or
 * unknown input.
 */
package com.example.data.model

/** Client-facing design approval (distinct from delivery [ProjectStatus]). */
enum class DesignReviewStatus(val label: String) {
    PENDING_REVIEW("Pending Review"),
    APPROVED("Accepted"),
    REJECTED("Rejected"),
    ;

    companion object {
        /**
         * Null, blank and unknown values all fall through to PENDING_REVIEW, and both "APPROVED"
         * and "ACCEPTED" map to APPROVED.
         */
        fun fromRaw(raw: String?): DesignReviewStatus = when {
            raw.equals("APPROVED", ignoreCase = true) || raw.equals("ACCEPTED", ignoreCase = true) ->
                APPROVED
            raw.equals("REJECTED", ignoreCase = true) -> REJECTED
            else -> PENDING_REVIEW
        }

        /** Null when [raw] is blank or not a recognized value. */
        fun fromOptionalRaw(raw: String?): DesignReviewStatus? {
            if (raw.isNullOrBlank()) return null
            return when {
                raw.equals("APPROVED", ignoreCase = true) || raw.equals("ACCEPTED", ignoreCase = true) ->
                    APPROVED
                raw.equals("REJECTED", ignoreCase = true) -> REJECTED
                // Only these two exact spellings count as pending, ignoring case, so "pending
                // review" with a space resolves to null.
                raw.equals("PENDING", ignoreCase = true) || raw.equals("PENDING_REVIEW", ignoreCase = true) ->
                    PENDING_REVIEW
                else -> null
            }
        }
    }
}
