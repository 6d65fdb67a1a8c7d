/*
 * Defines the payment plans offered to clients, each carrying the label, badge, schedule line and
 * per-part step texts shown for it; fromRaw maps stored text back to a plan.
 */
package com.example.data.model

/**
 * The three payment structures offered to clients (in order).
 */
enum class PaymentPlanOption(
    val label: String,
    val shortBadge: String,
    val scheduleSummary: String,
    val breakdownSteps: List<String>
) {
    FULL_ADVANCE(
        label = "Full Advance Payment",
        shortBadge = "100% Advance",
        scheduleSummary = "100% upfront payment on project start",
        breakdownSteps = listOf(
            "Full Payment (100%): On Project Start"
        )
    ),
    HALF_ADVANCE(
        label = "Half Advance Payment (50% / 50%)",
        shortBadge = "50% / 50% Split",
        scheduleSummary = "50% advance on start • 50% on project completion",
        breakdownSteps = listOf(
            "Part 1 (50%): On Project Start",
            "Part 2 (50%): On Final Completion"
        )
    ),
    PARTIAL_INSTALLMENTS(
        label = "Partial / Installment Payments (3 Parts)",
        shortBadge = "3-Part Installments",
        scheduleSummary = "1st: Project Start • 2nd: Project Design Approved • 3rd: Completion",
        breakdownSteps = listOf(
            "Part 1: On Project Start",
            "Part 2: On Project Design Approved",
            "Part 3: On Project Completion"
        )
    );

    companion object {
        fun fromRaw(raw: String?): PaymentPlanOption? {
            // Null, empty or whitespace-only input returns null at once, so a missing plan stays
            // distinct from every real plan.
            if (raw.isNullOrBlank()) return null
            return entries.firstOrNull {
                // Either the enum name or the display label matches, both ignoring case, so
                // "half_advance" and "Half Advance Payment (50% / 50%)" both give HALF_ADVANCE;
                // unmatched text gives null, not a default.
                it.name.equals(raw, ignoreCase = true) ||
                    it.label.equals(raw, ignoreCase = true)
            }
        }
    }
}
