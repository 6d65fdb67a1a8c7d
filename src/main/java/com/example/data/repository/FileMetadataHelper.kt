package com.example.data.repository

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import com.example.data.model.PendingUploadAttachment
import java.util.Locale

/** Size labels and upload metadata for files the client picks on the device. */
object FileMetadataHelper {

    fun formatByteSize(bytes: Long): String = when {
        bytes < 1024 -> "$bytes B"
        bytes < 1024L * 1024 -> String.format(Locale.US, "%.1f KB", bytes / 1024.0)
        bytes < 1024L * 1024 * 1024 -> String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024))
        else -> String.format(Locale.US, "%.2f GB", bytes / (1024.0 * 1024 * 1024))
    }

    /** Display name, MIME type, format label and size of a picked Uri, read through the ContentResolver. */
    fun buildPendingAttachment(context: Context, uri: Uri): PendingUploadAttachment {
        val resolver = context.contentResolver
        var displayName = ""
        var sizeBytes = -1L
        runCatching {
            resolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                    if (nameIndex >= 0 && !cursor.isNull(nameIndex)) displayName = cursor.getString(nameIndex)
                    if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) sizeBytes = cursor.getLong(sizeIndex)
                }
            }
        }
        if (displayName.isBlank()) displayName = uri.lastPathSegment?.substringAfterLast('/').orEmpty().ifBlank { "file" }
        if (sizeBytes < 0) {
            sizeBytes = runCatching {
                resolver.openInputStream(uri)?.use { input -> input.readBytes().size.toLong() }
            }.getOrNull() ?: 0L
        }
        val extension = displayName.substringAfterLast('.', "").lowercase(Locale.US)
        val mimeType = resolver.getType(uri)
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            ?: "application/octet-stream"
        val formatLabel = extension.uppercase(Locale.US).ifBlank { mimeType.substringAfter('/').uppercase(Locale.US) }
        return PendingUploadAttachment(
            uri = uri,
            displayName = displayName,
            mimeType = mimeType,
            formatLabel = formatLabel,
            sizeBytes = sizeBytes,
            sizeLabel = formatByteSize(sizeBytes)
        )
    }
}
