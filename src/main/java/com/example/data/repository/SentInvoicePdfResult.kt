/*
 * Holds an invoice id together with its downloadUrl and optional driveFileUrl.
 */
package com.example.data.repository

data class SentInvoicePdfResult(
    val invoiceId: String,
    val downloadUrl: String,
    val driveFileUrl: String = "",
)
