/*
 * Immutable record of one agency service, with its pricing tiers, deliverables and ARGB accent
 * color.
 */
package com.example.data.model

data class AgencyService(
    val id: String,
    val number: String,
    val title: String,
    val subtitle: String,
    val description: String,
    val priceBadge: String,
    val accentColorArgb: Long,
    val tiers: List<ServicePackageTier>,
    val deliverables: List<String>
)
