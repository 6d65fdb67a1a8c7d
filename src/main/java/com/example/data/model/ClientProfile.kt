/*
 * Maps a client profile to and from a Firestore document, keeping approval status as raw text that
 * resolvedApprovalStatus converts when read.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Every parameter has a default, so Firestore can build it with no arguments, and document fields
 * not declared here are ignored.
 */
@IgnoreExtraProperties
data class ClientProfile(
    @DocumentId
    val id: String = "",
    val userId: String = "",
    val displayName: String = "",
    val email: String = "",
    val companyName: String = "",
    val phone: String = "",
    val fcmToken: String = "",
    val notificationsEnabled: Boolean = false,
    val status: String = "PENDING",
    @ServerTimestamp
    val createdAt: Timestamp? = null,
    @ServerTimestamp
    val updatedAt: Timestamp? = null
) {
    fun resolvedApprovalStatus(): ClientApprovalStatus {
        return ClientApprovalStatus.fromRaw(status)
    }
}
