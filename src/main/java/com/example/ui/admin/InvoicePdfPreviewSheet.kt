/*
 * Renders a scrollable panel for one invoice PDF by switching on the preview state: nothing when
 * hidden, a spinner while generating, an error with a dismiss button on failure, or the full
 * preview when ready. In the ready case it shows a header with file facts, the invoice draft
 * details, then either the rendered page bitmaps or a plain text summary card, followed by status
 * banners and three actions. Saving goes through the system document picker, which returns a Uri
 * that is handed with the PDF's file to onSavePdfToUri. Sending passes the whole
 * GeneratedInvoicePdf to onSendToClient. The composable keeps no state of its own beyond scroll
 * position and the picker launcher, so progress, download, sent and error details change only when
 * the caller supplies a new previewState.
 */
package com.example.ui.admin

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.data.pdf.GeneratedInvoicePdf
import com.example.ui.theme.coralRed
import com.example.ui.theme.electricBlue
import com.example.ui.theme.mintEmerald
import com.example.ui.theme.neonCyan
import java.io.File

/**
 * Stateless entry point; every visible flag comes from previewState and every user action leaves
 * through one of the three callbacks. The caller must update previewState after those callbacks
 * for the panel to show progress or results.
 */
@Composable
fun InvoicePdfPreviewSheetContent(
    previewState: AdminPdfPreviewState,
    onSavePdfToUri: (sourceFile: File, destinationUri: Uri) -> Unit,
    onSendToClient: (GeneratedInvoicePdf) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // verticalScroll is applied before padding, so the 22dp side insets and 28dp bottom inset
    // scroll along with the content rather than staying fixed. The test tag marks the whole panel
    // for UI tests.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp)
            .padding(bottom = 28.dp)
            .testTag("invoice_pdf_preview_sheet"),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Exactly one branch renders per composition. Moving between states swaps the whole
        // content, so anything remembered inside the Ready branch, such as the save launcher,
        // exists only while that branch is composed.
        when (previewState) {
            // The Column stays in place but has no children, so the panel takes up no content
            // height in this state.
            AdminPdfPreviewState.Hidden -> {
                // Nothing to show while hidden
            }

            // No cancel or dismiss control is offered while generating, so leaving this state
            // depends entirely on the caller changing previewState.
            AdminPdfPreviewState.Generating -> {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 24.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(28.dp),
                        color = neonCyan
                    )
                    Text(
                        text = "Generating formatted PDF invoice…",
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.titleMedium
                    )
                }
            }

            is AdminPdfPreviewState.Failed -> {
                // The error title is fixed text; the detail below comes from the state's message
                // and is shown unchanged.
                Text(
                    text = "PDF Generation Failed",
                    color = coralRed,
                    style = MaterialTheme.typography.titleLarge
                )
                Text(
                    text = previewState.message,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
                // This is the only action in the Failed state; it calls onDismiss directly and
                // offers no retry.
                OutlinedButton(
                    onClick = onDismiss,
                    modifier = Modifier
                        .fillMaxWidth()
                        .minimumInteractiveComponentSize()
                ) {
                    Text("Dismiss")
                }
            }

            is AdminPdfPreviewState.Ready -> {
                // draft carries the invoice fields that the metadata card, the fallback card and
                // the sent banner all read, so they always describe the same invoice as the file.
                val pdf = previewState.generatedPdf
                val draft = pdf.draft
                
                // Read once and reused by the upload banner text, its progress bar and the send
                // button label, so all three show the same number. The values are treated as 0 to
                // 100.
                val uploadProgressPercent = previewState.uploadProgressPercent

                // Launch SAF document creator to save the PDF to local phone storage
                val saveLauncher = rememberLauncherForActivityResult(
                    contract = ActivityResultContracts.CreateDocument("application/pdf")
                ) { uri ->
                    if (uri != null) {
                        // The callback receives the generated file's location and the user-chosen
                        // destination. Copying the bytes and setting downloadedLocally are left to
                        // the caller. A null Uri, returned when the user cancels the picker, skips
                        // the call entirely.
                        onSavePdfToUri(pdf.file, uri)
                    }
                }

                // Header Info
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A fixed 46dp tinted tile with rounded corners holds the PDF icon, so the
                    // header height does not depend on text length.
                    Box(
                        modifier = Modifier
                            .size(46.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(electricBlue.copy(alpha = 0.16f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.Filled.PictureAsPdf,
                            contentDescription = "Invoice PDF Preview",
                            modifier = Modifier.size(24.dp),
                            tint = neonCyan
                        )
                    }
                    // weight(1f) gives this column the width left over after the icon tile. Long
                    // captions are then cut with an ellipsis instead of pushing the row wider than
                    // the panel.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "Invoice PDF Preview",
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.titleLarge
                        )
                        // The plural suffix is dropped only when pageCount is exactly 1. For
                        // example, 1 gives "1 page" and 3 gives "3 pages"; 0 also reads "0 pages".
                        // The line is limited to one line, so a long file name gets truncated.
                        Text(
                            text = "${pdf.fileName} • ${pdf.pageCount} page${if (pdf.pageCount == 1) "" else "s"} • ${pdf.sizeLabel}",
                            color = neonCyan,
                            style = MaterialTheme.typography.labelMedium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }

                // File Meta info details
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
                ) {
                    Column(
                        modifier = Modifier.padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // Invoice number, title, client and project are printed exactly as the
                        // draft holds them, with no formatting or fallback for blank values.
                        Text(
                            text = "#${draft.invoiceNumber} — ${draft.title}",
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.titleSmall
                        )
                        Text(
                            text = "Client: ${draft.clientName} (${draft.clientEmail})",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                        // The amount is shown as the draft's pre-formatted amountLabel followed by
                        // the currency code. No numeric formatting happens here.
                        Text(
                            text = "Project: ${draft.projectTitle} • Amount: ${draft.amountLabel} ${draft.currency}",
                            color = mintEmerald,
                            style = MaterialTheme.typography.bodySmall,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }

                // Rendered bitmaps of the PDF pages
                if (previewState.previewPages.isNotEmpty()) {
                    // Each bitmap becomes its own card. The zero-based index is shifted by one for
                    // labels and test tags, so the first page is tagged pdf_preview_page_1 and
                    // captioned "Page 1 of N".
                    previewState.previewPages.forEachIndexed { index, bitmap ->
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("pdf_preview_page_${index + 1}"),
                            shape = RoundedCornerShape(14.dp),
                            color = Color.White,
                            tonalElevation = 2.dp,
                            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
                        ) {
                            // The image fills the card width, and ContentScale.FillWidth scales
                            // the height to keep the page's aspect ratio. Taller pages therefore
                            // make taller cards inside the scrolling column.
                            Column(modifier = Modifier.fillMaxWidth()) {
                                // Page bitmap
                                Image(
                                    bitmap = bitmap.asImageBitmap(),
                                    contentDescription = "Invoice PDF Page ${index + 1}",
                                    modifier = Modifier.fillMaxWidth(),
                                    contentScale = ContentScale.FillWidth
                                )
                                // Page indicator on bottom
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .background(Color(0xFFF1F5F9)) // Light gray footer
                                        .padding(horizontal = 12.dp, vertical = 6.dp),
                                    contentAlignment = Alignment.TopStart
                                ) {
                                    // N is the number of preview bitmaps supplied, not
                                    // pdf.pageCount. The caption therefore counts only the pages
                                    // that were actually rendered.
                                    Text(
                                        text = "Page ${index + 1} of ${previewState.previewPages.size}",
                                        color = Color(0xFF475569), // Darker gray text
                                        style = MaterialTheme.typography.labelSmall
                                    )
                                }
                            }
                        }
                    }
                } else {
                    // Fallback summary card when no page previews are available
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("pdf_preview_fallback_card"),
                        shape = RoundedCornerShape(14.dp),
                        color = Color.White,
                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
                    ) {
                        // This card is built only from draft fields. It gives a readable summary
                        // even when no page images were produced, and it is tagged so tests can
                        // tell it apart from the image path.
                        Column(
                            modifier = Modifier.padding(18.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // The heading is fixed text with only the invoice number filled in
                            // from the draft.
                            Text(
                                text = "NORTHWIND LABS — INVOICE #${draft.invoiceNumber}",
                                color = Color(0xFF0F172A),
                                style = MaterialTheme.typography.titleSmall,
                                fontWeight = FontWeight.Bold
                            )
                            HorizontalDivider(color = Color(0xFFE2E8F0))
                            Text(
                                text = "Bill To: ${draft.clientName} (${draft.clientEmail})",
                                color = Color(0xFF334155),
                                style = MaterialTheme.typography.bodySmall
                            )
                            Text(
                                text = "Project: ${draft.projectTitle}",
                                color = Color(0xFF334155),
                                style = MaterialTheme.typography.bodySmall
                            )
                            // The schedule line shows the label of the draft's installment stage.
                            Text(
                                text = "Schedule: ${draft.installmentStage.label}",
                                color = Color(0xFF334155),
                                style = MaterialTheme.typography.bodySmall
                            )
                            // It repeats the same amountLabel and currency as the metadata card,
                            // in a larger, bold green style to stand out as the total.
                            Text(
                                text = "Total Due: ${draft.amountLabel} ${draft.currency}",
                                color = Color(0xFF047857),
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.Bold
                            )
                            // isNotBlank skips notes that are empty or contain only whitespace, so
                            // no bare "Notes:" line appears.
                            if (draft.notes.isNotBlank()) {
                                Text(
                                    text = "Notes: ${draft.notes}",
                                    color = Color(0xFF475569),
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                    }
                }

                // Progress and state details
                if (previewState.isSendingToClient) {
                    // This banner is shown only while isSendingToClient is true. The same flag
                    // disables all three action buttons below, so the user cannot start a
                    // download, a second send, or a dismiss during an upload.
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        color = electricBlue.copy(alpha = 0.14f),
                        border = BorderStroke(1.dp, electricBlue.copy(alpha = 0.45f))
                    ) {
                        // The bar's progress lambda divides the percent by 100f. For example, 45
                        // gives 0.45, which fills a bit under half the bar. Because the lambda
                        // reads the value lazily, progress updates can redraw the bar without
                        // rebuilding the surrounding layout.
                        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(
                                    imageVector = Icons.Filled.CloudUpload,
                                    contentDescription = null,
                                    modifier = Modifier.size(16.dp),
                                    tint = neonCyan
                                )
                                // The percent is interpolated as an integer into the label text;
                                // no rounding or clamping is done here.
                                Text(
                                    text = "Uploading PDF to Firebase Storage ($uploadProgressPercent%)…",
                                    color = neonCyan,
                                    style = MaterialTheme.typography.labelMedium
                                )
                            }
                            // Upload progress bar
                            LinearProgressIndicator(
                                progress = { uploadProgressPercent / 100f },
                                modifier = Modifier.fillMaxWidth()
                            )
                        }
                    }
                }

                // This chip has no fillMaxWidth, so it wraps its content as a pill shape. It
                // appears whenever the caller has set downloadedLocally, independent of the send
                // flags.
                if (previewState.downloadedLocally) {
                    Surface(
                        shape = CircleShape,
                        color = mintEmerald.copy(alpha = 0.14f),
                        border = BorderStroke(1.dp, mintEmerald.copy(alpha = 0.45f))
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                imageVector = Icons.Filled.CheckCircle,
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                                tint = mintEmerald
                            )
                            Text(
                                text = "Downloaded Locally to Phone",
                                color = mintEmerald,
                                style = MaterialTheme.typography.labelMedium
                            )
                        }
                    }
                }

                // A non-null sentDownloadUrl is treated as proof that a send finished. The URL
                // itself is never displayed; only its presence matters, and the banner names the
                // client from the draft.
                if (previewState.sentDownloadUrl != null) {
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("pdf_sent_confirmation_banner"),
                        shape = RoundedCornerShape(12.dp),
                        color = mintEmerald.copy(alpha = 0.14f),
                        border = BorderStroke(1.dp, mintEmerald.copy(alpha = 0.45f))
                    ) {
                        Row(
                            modifier = Modifier.padding(12.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                imageVector = Icons.Filled.CheckCircle,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = mintEmerald
                            )
                            Text(
                                text = "Uploaded to Firebase Storage & sent to ${draft.clientName}!",
                                color = mintEmerald,
                                style = MaterialTheme.typography.bodySmall,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                }

                // A send or save error is shown inline under the banners while the preview stays
                // usable, unlike the Failed state, which replaces the whole preview.
                if (previewState.errorMessage != null) {
                    Text(
                        text = previewState.errorMessage,
                        color = coralRed,
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                // Actions:
                OutlinedButton(
                    onClick = { saveLauncher.launch(pdf.fileName) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .minimumInteractiveComponentSize()
                        .testTag("download_invoice_pdf_button"),
                    enabled = !previewState.isSendingToClient,
                    shape = RoundedCornerShape(14.dp),
                    border = BorderStroke(1.dp, electricBlue.copy(alpha = 0.65f))
                ) {
                    // The enclosing outlined button calls saveLauncher.launch with pdf.fileName as
                    // the suggested document name. The result then comes back through the launcher
                    // callback above.
                    Icon(
                        imageVector = Icons.Filled.Download,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp)
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = "Download PDF File",
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.SemiBold
                    )
                }

                // The button passes the whole pdf object, not just its file, so the handler has
                // both the draft and the file. It is disabled while a send is in progress, which
                // blocks overlapping sends from repeated taps.
                Button(
                    onClick = { onSendToClient(pdf) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .minimumInteractiveComponentSize()
                        .testTag("send_pdf_to_client_button"),
                    enabled = !previewState.isSendingToClient,
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = mintEmerald,
                        contentColor = Color(0xFF04130C)
                    )
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.Send,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp)
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    // The label is chosen in priority order: an active upload shows its percent
                    // first, then a completed send offers a resend, and otherwise the initial
                    // approve-and-send text appears. A send that is in progress therefore hides
                    // the resend wording even if an earlier sentDownloadUrl is still set.
                    Text(
                        text = if (previewState.isSendingToClient) {
                            "Uploading & Sending ($uploadProgressPercent%)…"
                        } else if (previewState.sentDownloadUrl != null) {
                            "Resend Updated PDF to Client"
                        } else {
                            "Approve & Send PDF to Client (Firebase Storage)"
                        },
                        fontWeight = FontWeight.SemiBold
                    )
                }

                // The button is centered through the Column's horizontal alignment and uses the
                // same onDismiss as the Failed state. It is disabled during sending, so the panel
                // cannot be closed mid-upload from here.
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .minimumInteractiveComponentSize(),
                    enabled = !previewState.isSendingToClient
                ) {
                    Text(text = "Discard & Close", color = MaterialTheme.colorScheme.error)
                }
            }
        }
    }
}
