package com.example.data.model

import android.net.Uri

/** Selected attachment pending upload. */
data class PendingUploadAttachment(
    val uri: Uri,
    val displayName: String,
    val mimeType: String,
    val formatLabel: String,
    val sizeBytes: Long,
    val sizeLabel: String
)
