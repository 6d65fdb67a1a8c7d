/*
 * Copies a generated PDF from local storage to a content Uri. Any failure is returned inside a
 * Result instead of being thrown.
 */
package com.example.data.repository

import android.content.Context
import android.net.Uri
import java.io.File

class CopyPdfToUri(
    private val pdfFile: File,
    private val context: Context,
    private val destinationUri: Uri
) {
    suspend operator fun invoke() = runCatching {
        // A missing or zero-length file fails early, before the destination is opened.
        require(pdfFile.exists() && pdfFile.length() > 0L) { "Generated PDF file is missing." }
        val outputStream = context.contentResolver.openOutputStream(destinationUri)
            ?: error("Unable to open destination file for saving.")
        // Both streams are closed even when copying fails.
        outputStream.use { stream ->
            pdfFile.inputStream().use { input -> input.copyTo(stream) }
            stream.flush()
        }
    }
}
