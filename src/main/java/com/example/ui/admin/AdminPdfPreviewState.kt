/*
 * Models the admin PDF preview as one of four exclusive states: hidden, generating, failed with a
 * message, or ready with page bitmaps.
 */
package com.example.ui.admin

import android.graphics.Bitmap
import com.example.data.pdf.GeneratedInvoicePdf

sealed interface AdminPdfPreviewState {
    data object Hidden : AdminPdfPreviewState

    data object Generating : AdminPdfPreviewState

    data class Failed(val message: String) : AdminPdfPreviewState

    /**
     * Send, upload and download status exist only here, and default to idle with zero progress and
     * no URL or error.
     */
    data class Ready(
        val generatedPdf: GeneratedInvoicePdf,
        val previewPages: List<Bitmap>,
        val isSendingToClient: Boolean = false,
        val uploadProgressPercent: Int = 0,
        val downloadedLocally: Boolean = false,
        val sentDownloadUrl: String? = null,
        val errorMessage: String? = null
    ) : AdminPdfPreviewState
}
