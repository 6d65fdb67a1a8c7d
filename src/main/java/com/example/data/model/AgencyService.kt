package com.example.data.model

/**
 * Immutable service entry; equality compares every field, including both lists.
 */
data class AgencyService(
    val id: String,
    val numberBadge: String,
    val title: String,
    val subtitle: String,
    val description: String,
    val highlightRange: String,
    val accentHex: Long,
    val packages: List<ServicePackageTier>,
    val deliverables: List<String>
)
