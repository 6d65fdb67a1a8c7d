package com.example.data.model

/**
 * Structured milestone / installment handling supported by this tool:
 *
 *  Plan A — [FULL_ADVANCE]
 *     100% paid upfront when the project starts.
 *
 *  Plan B — [HALF_START] + [HALF_COMPLETION]
 *     50% when the project starts; 50% when the project is completed.
 *
 *  Plan C — [PART_1_START], [PART_2_DESIGN_APPROVED], [PART_3_COMPLETION]
 *     1st part on project start; 2nd part when the project design is approved;
 *     3rd part on completion.
 */
enum class InstallmentStage(
    val label: String,
    val partNumber: Int,
    val totalParts: Int
) {
    FULL_ADVANCE("Full Advance Payment (100%)", 1, 1),
    HALF_START("Half Advance — Part 1 of 2 (Project Start)", 1, 2),
    HALF_COMPLETION("Half Advance — Part 2 of 2 (Completion)", 2, 2),
    PART_1_START("Installment 1 of 3 — Project Start", 1, 3),
    PART_2_DESIGN_APPROVED("Installment 2 of 3 — Project Design Approved", 2, 3),
    PART_3_COMPLETION("Installment 3 of 3 — Completion", 3, 3),
    /**
     * CUSTOM carries part 1 of 1 like FULL_ADVANCE, so partNumber and totalParts alone cannot tell
     * them apart.
     */
    CUSTOM("Custom / Milestone Invoice", 1, 1);

    companion object {
        /**
         * Matches constant names case-insensitively. Null, blank or unknown input becomes CUSTOM
         * instead of failing.
         */
        fun fromRaw(raw: String?): InstallmentStage =
            entries.firstOrNull { it.name.equals(raw, ignoreCase = true) } ?: CUSTOM

        fun stagesForPlan(plan: PaymentPlanOption?): List<InstallmentStage> = when (plan) {
            // With no plan chosen, every stage except CUSTOM is offered, three-part stages first
            // and full advance last.
            null -> listOf(
                PART_1_START,
                PART_2_DESIGN_APPROVED,
                PART_3_COMPLETION,
                HALF_START,
                HALF_COMPLETION,
                FULL_ADVANCE
            )
            PaymentPlanOption.FULL_ADVANCE -> listOf(FULL_ADVANCE)
            PaymentPlanOption.HALF_ADVANCE -> listOf(HALF_START, HALF_COMPLETION)
            PaymentPlanOption.PARTIAL_INSTALLMENTS -> listOf(
                PART_1_START,
                PART_2_DESIGN_APPROVED,
                PART_3_COMPLETION
            )
        }
    }
}
