/*
 * Pairs a generated invoice PDF file with its size, page count and source draft.
 */
package com.example.data.pdf

import java.io.File

data class GeneratedInvoicePdf(
    val file: File,
    val fileName: String,
    val sizeBytes: Long,
    val sizeLabel: String,
    val pageCount: Int,
    val draft: InvoicePdfDraft
)
