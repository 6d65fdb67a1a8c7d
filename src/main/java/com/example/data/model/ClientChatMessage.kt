/*
 * Firestore chat message on a client project, tracking the sender's role and read state for both
 * client and admin.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Defaults on all fields allow no-argument deserialization, and unknown stored fields are ignored.
 */
@IgnoreExtraProperties
data class ClientChatMessage(
    @DocumentId val id: String = "",
    val userId: String = "",

    val clientName: String = "",
    val clientEmail: String = "",

    val projectId: String = "",
    val projectTitle: String = "",

    val senderRole: String = "CLIENT",
    val senderName: String = "",

    val message: String = "",

    val readByClient: Boolean = true,
    val readByAdmin: Boolean = false,

    @ServerTimestamp
    val createdAt: Timestamp? = null,

    @ServerTimestamp
    val updatedAt: Timestamp? = null
) {
    val isFromAdmin: Boolean
        get() = senderRole.equals("ADMIN", ignoreCase = true)

    /**
     * True only for admin-sent messages the client hasn't read; client-sent messages never count.
     */
    val isUnreadByClient: Boolean
        get() = isFromAdmin && !readByClient
}
