package com.example.data.model

/** A selectable pricing / tier option. */
data class ServicePackageTier(
    val id: String,
    val name: String,
    val priceLabel: String,
    val note: String = ""
)
