/*
 * Holds one reason-to-choose entry: a key, a heading and a supporting line.
 */
package com.example.data.model

data class TrustPillar(
    val id: String,
    val title: String,
    val subtitle: String
)
