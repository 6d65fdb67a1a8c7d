/*
 * Builds an invoice PDF in the app cache and turns PDFs back into bitmaps for preview. generatePdf
 * cleans the invoice number into a file name, then draws pages from top to bottom with
 * PdfDocument. It tracks a vertical cursor and calls a local page-break helper that stamps the
 * footer, finishes the page and opens a continuation page. If drawing or writing throws,
 * writeMinimalValidPdf overwrites the same file with a hand-assembled text-only PDF, and both
 * paths report file size and page count. wrapText and elideToWidth fit text to widths measured
 * with the Paint that will draw it.
 */
package com.example.data.pdf

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.example.data.repository.FileMetadataHelper
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Renders a multi-page invoice PDF on-device using Android [PdfDocument],
 * falling back to a minimal hand-written PDF if rendering fails.
 */
object InvoicePdfGenerator {

    /** A4 @ 72 DPI */
    private const val PAGE_WIDTH_PT = 595
    private const val PAGE_HEIGHT_PT = 842

    private const val MARGIN_X = 40f
    /**
     * 515 points: the 595-point page width minus 40 points on each side; wrapped text and
     * full-width boxes are sized from it.
     */
    private const val CONTENT_WIDTH = PAGE_WIDTH_PT - (MARGIN_X * 2)

    /**
     * 790 points; the footer rule sits here, and each page-break check compares the cursor plus
     * the height of the next block against it.
     */
    private const val FOOTER_TOP_Y = PAGE_HEIGHT_PT - 52f

    /**
     * Runs on the IO dispatcher and returns a failed Result only when the styled renderer and the
     * plain fallback both fail, or when something outside the two writers throws.
     */
    suspend fun generatePdf(
        context: Context,
        draft: InvoicePdfDraft
    ): Result<GeneratedInvoicePdf> = withContext(Dispatchers.IO) {
        runCatching {
            // A blank invoice number becomes INV- plus the last six digits of the current epoch
            // milliseconds; this cleaned number is used in every header and footer and in the
            // returned draft.
            val cleanNumber = draft.invoiceNumber.trim().ifBlank { "INV-${System.currentTimeMillis().toString().takeLast(6)}" }
            // Characters other than letters, digits, dot, underscore and hyphen become
            // underscores, and the result is cut to 48 characters; for example INV 42/A becomes
            // INV_42_A.
            val safeId = cleanNumber
                .replace(Regex("[^a-zA-Z0-9._\\-]"), "_")
                .take(48)
                .ifBlank { "invoice" }

            val fileName = "${safeId}_NorthwindStudio.pdf"
            // Output goes under the cache directory, and a file with the same name is truncated
            // and replaced by the FileOutputStream below.
            val outputDir = File(context.cacheDir, "generated_invoices").apply { mkdirs() }
            val outputFile = File(outputDir, fileName)
            // This inner runCatching catches drawing and writing errors so the fallback below can
            // run; the var is reassigned when it failed.
            var pdfResult: Result<GeneratedInvoicePdf> = runCatching {
                val pdfDocument = PdfDocument()

                try {
                    // pageNumber, page and canvas are vars because the local page-break helper
                    // replaces them; the final pageNumber is also the page count.
                    var pageNumber = 1
                    var pageInfo = PdfDocument.PageInfo.Builder(PAGE_WIDTH_PT, PAGE_HEIGHT_PT, pageNumber).create()
                    var page = pdfDocument.startPage(pageInfo)
                    var canvas = page.canvas
                    var cursorY: Float

                    // Stamps the footer on the page that is still open, finishes it, opens the
                    // next numbered page and draws the continuation header, which ends at y 52. It
                    // assigns canvas itself and also returns it; callers then reset cursorY to 76
                    // so content starts below that header.
                    fun finishCurrentPageAndStartNext(): Canvas {
                        drawFooter(canvas, pageNumber, cleanNumber)
                        pdfDocument.finishPage(page)
                        pageNumber++
                        pageInfo = PdfDocument.PageInfo.Builder(PAGE_WIDTH_PT, PAGE_HEIGHT_PT, pageNumber).create()
                        page = pdfDocument.startPage(pageInfo)
                        canvas = page.canvas
                        drawContinuationHeader(canvas, cleanNumber, pageNumber)
                        return canvas
                    }

                    // Month abbreviation, two-digit day and year of the current day, in US English
                    // whatever the device locale.
                    val issuedDate = SimpleDateFormat("MMM dd, yyyy", Locale.US).format(Date())

                    // Palette
                    val navy = Color.parseColor("#0B1220")
                    val primaryBlue = Color.parseColor("#2979FF")
                    val accentTeal = Color.parseColor("#00BFA5")
                    val darkText = Color.parseColor("#1E293B")
                    val mutedText = Color.parseColor("#64748B")
                    val borderColor = Color.parseColor("#CBD5E1")
                    val cardAlt = Color.parseColor("#F8FAFC")
                    val totalBannerColor = Color.parseColor("#ECFDF5")
                    val boldTypeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)

                    // ── Header (first page only) ───────────────────────────────
                    cursorY = 0f
                    // The first-page banner spans the full page width, is 138 points tall and has
                    // a 4-point bar along its bottom edge; text baselines below are offsets from
                    // cursorY, which is 0 here.
                    val headerHeight = 138f
                    val headerPaint = Paint().apply { color = navy }
                    canvas.drawRect(0f, 0f, PAGE_WIDTH_PT.toFloat(), headerHeight, headerPaint)

                    val accentBar = Paint().apply { color = primaryBlue }
                    canvas.drawRect(0f, headerHeight - 4f, PAGE_WIDTH_PT.toFloat(), headerHeight, accentBar)

                    val brandPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = Color.WHITE
                        textSize = 21f
                        typeface = boldTypeface
                    }
                    canvas.drawText("NORTHWIND STUDIO", MARGIN_X, cursorY + 46f, brandPaint)

                    val tagPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = Color.parseColor("#93C5FD")
                        textSize = 9.5f
                    }
                    canvas.drawText("Smart Solutions. Stronger Brands. Better Results.", MARGIN_X, cursorY + 64f, tagPaint)

                    val contactPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = Color.parseColor("#CBD5E1")
                        textSize = 9f
                    }
                    canvas.drawText("info@northwind.example  •  +1 555 010 0000", MARGIN_X, cursorY + 88f, contactPaint)
                    canvas.drawText("https://northwind.example", MARGIN_X, cursorY + 103f, contactPaint)

                    val invoiceTitlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = Color.WHITE
                        textSize = 24f
                        textAlign = Paint.Align.RIGHT
                        typeface = boldTypeface
                    }
                    // Right-aligned paints anchor text at its right end, so x is the right margin
                    // at 555.
                    canvas.drawText("INVOICE", PAGE_WIDTH_PT - MARGIN_X, cursorY + 50f, invoiceTitlePaint)

                    val invoiceNumberPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = Color.parseColor("#38BDF8")
                        textSize = 11.5f
                        textAlign = Paint.Align.RIGHT
                        typeface = boldTypeface
                    }
                    canvas.drawText("#$cleanNumber", PAGE_WIDTH_PT - MARGIN_X, cursorY + 70f, invoiceNumberPaint)

                    val metaPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = Color.parseColor("#CBD5E1")
                        textSize = 9.5f
                        textAlign = Paint.Align.RIGHT
                    }
                    canvas.drawText("Issued: $issuedDate", PAGE_WIDTH_PT - MARGIN_X, cursorY + 88f, metaPaint)
                    canvas.drawText(
                        "Status: ${draft.statusLabel}",
                        PAGE_WIDTH_PT - MARGIN_X,
                        cursorY + 103f,
                        metaPaint
                    )

                    // Places the two info cards 28 points below the 138-point banner.
                    cursorY = 166f

                    // Two equal cards with a 14-point gap: (515 - 14) / 2 = 250.5 points each.
                    // Text inside is elided to 250.5 - 28 = 222.5 points, leaving 14 points of
                    // padding on each side.
                    val infoBoxWidth = (CONTENT_WIDTH - 14f) / 2f
                    val infoBoxHeight = 114f
                    val leftInfo = RectF(MARGIN_X, cursorY, MARGIN_X + infoBoxWidth, cursorY + infoBoxHeight)
                    val rightInfo = RectF(MARGIN_X + infoBoxWidth + 14f, cursorY, PAGE_WIDTH_PT - MARGIN_X, cursorY + infoBoxHeight)

                    val infoFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = cardAlt }
                    val infoStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = borderColor
                        style = Paint.Style.STROKE
                        strokeWidth = 1f
                    }
                    // Each card is filled first and then stroked, so the border is drawn over the
                    // fill.
                    canvas.drawRoundRect(leftInfo, 8f, 8f, infoFill)
                    canvas.drawRoundRect(leftInfo, 8f, 8f, infoStroke)
                    canvas.drawRoundRect(rightInfo, 8f, 8f, infoFill)
                    canvas.drawRoundRect(rightInfo, 8f, 8f, infoStroke)

                    val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = primaryBlue
                        textSize = 9f
                        typeface = boldTypeface
                    }
                    val valuePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = darkText
                        textSize = 11.5f
                        typeface = boldTypeface
                    }
                    val bodyMutedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = mutedText
                        textSize = 9.5f
                    }

                    canvas.drawText("BILL TO", leftInfo.left + 14f, leftInfo.top + 20f, labelPaint)
                    // Single-line fields are shortened with an ellipsis rather than wrapped,
                    // because each card has a fixed 114-point height with fixed baselines.
                    canvas.drawText(
                        (draft.clientName.ifBlank { "Client" }).elideToWidth(valuePaint, infoBoxWidth - 28f),
                        leftInfo.left + 14f,
                        leftInfo.top + 38f,
                        valuePaint
                    )
                    canvas.drawText(
                        (draft.clientEmail.ifBlank { "—" }).elideToWidth(bodyMutedPaint, infoBoxWidth - 28f),
                        leftInfo.left + 14f,
                        leftInfo.top + 54f,
                        bodyMutedPaint
                    )
                    canvas.drawText(
                        "Project: ${draft.projectTitle}".elideToWidth(bodyMutedPaint, infoBoxWidth - 28f),
                        leftInfo.left + 14f,
                        leftInfo.top + 74f,
                        bodyMutedPaint
                    )
                    // The service line uses the last baseline slot in the card and is left out
                    // entirely when blank.
                    if (draft.serviceCategory.isNotBlank()) {
                        canvas.drawText(
                            "Service: ${draft.serviceCategory}".elideToWidth(bodyMutedPaint, infoBoxWidth - 28f),
                            leftInfo.left + 14f,
                            leftInfo.top + 90f,
                            bodyMutedPaint
                        )
                    }

                    canvas.drawText("PAYMENT SCHEDULE", rightInfo.left + 14f, rightInfo.top + 20f, labelPaint)
                    canvas.drawText(
                        draft.paymentPlan.shortBadge.elideToWidth(valuePaint, infoBoxWidth - 28f),
                        rightInfo.left + 14f,
                        rightInfo.top + 38f,
                        valuePaint
                    )
                    canvas.drawText(
                        "Stage: ${draft.installmentStage.label}".elideToWidth(bodyMutedPaint, infoBoxWidth - 28f),
                        rightInfo.left + 14f,
                        rightInfo.top + 54f,
                        bodyMutedPaint
                    )
                    canvas.drawText(
                        "Installment: Part ${draft.installmentStage.partNumber} of ${draft.installmentStage.totalParts}",
                        rightInfo.left + 14f,
                        rightInfo.top + 72f,
                        bodyMutedPaint
                    )
                    canvas.drawText(
                        "Due Date: ${draft.dueDate.ifBlank { "Upon Receipt" }}".elideToWidth(bodyMutedPaint, infoBoxWidth - 28f),
                        rightInfo.left + 14f,
                        rightInfo.top + 90f,
                        bodyMutedPaint
                    )

                    // Leaves 24 points after the cards, so the table header starts at 166 + 114 +
                    // 24 = 304.
                    cursorY += infoBoxHeight + 24f

                    // ── Line-items table header ────────────────────────────────
                    val tableHeaderHeight = 30f
                    val tableHeaderRect = RectF(MARGIN_X, cursorY, PAGE_WIDTH_PT - MARGIN_X, cursorY + tableHeaderHeight)
                    val tableHeaderFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = navy }
                    canvas.drawRoundRect(tableHeaderRect, 6f, 6f, tableHeaderFill)

                    val headerTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = Color.WHITE
                        textSize = 9.5f
                        typeface = boldTypeface
                    }
                    canvas.drawText("DESCRIPTION / DELIVERABLE MILESTONE", MARGIN_X + 14f, cursorY + 19f, headerTextPaint)
                    // The Paint copy constructor keeps the bold white header style and changes
                    // only the alignment.
                    val rightHeader = Paint(headerTextPaint).apply { textAlign = Paint.Align.RIGHT }
                    // A blank currency shows as PKR in the column heading, while the total banner
                    // below prints the raw currency field.
                    canvas.drawText(
                        "AMOUNT (${draft.currency.ifBlank { "PKR" }})",
                        PAGE_WIDTH_PT - MARGIN_X - 14f,
                        cursorY + 19f,
                        rightHeader
                    )

                    cursorY += tableHeaderHeight + 4f

                    // ── Single line-item row ───────────────────────────────────
                    val descText = draft.title.ifBlank { "Project Milestone Invoice" }
                    // Description and stage text wrap to 515 - 150 = 365 points, leaving the right
                    // part of the row for the amount.
                    val descLines = wrapText(descText, valuePaint, CONTENT_WIDTH - 150f)
                    val stageLine = "${draft.installmentStage.label} • ${draft.paymentPlan.scheduleSummary}"
                    val stageLines = wrapText(stageLine, bodyMutedPaint, CONTENT_WIDTH - 150f)

                    // Row height grows with the wrapped lines: 15 points per description line, 13
                    // per stage line, plus 24 points of padding, with a floor of 62. One line of
                    // each gives 15 + 24 + 13 = 52, so the row is 62; three description lines and
                    // two stage lines give 45 + 24 + 26 = 95.
                    val rowHeight = (descLines.size * 15f + 24f + stageLines.size * 13f).coerceAtLeast(62f)
                    val rowRect = RectF(MARGIN_X, cursorY, PAGE_WIDTH_PT - MARGIN_X, cursorY + rowHeight)
                    val rowFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
                    canvas.drawRoundRect(rowRect, 6f, 6f, rowFill)
                    canvas.drawRoundRect(rowRect, 6f, 6f, infoStroke)

                    // The first baseline sits 20 points into the row; description lines and then
                    // stage lines follow, each with its own spacing.
                    var lineY = cursorY + 20f
                    descLines.forEach { line ->
                        canvas.drawText(line, MARGIN_X + 14f, lineY, valuePaint)
                        lineY += 15f
                    }
                    stageLines.forEach { line ->
                        canvas.drawText(line, MARGIN_X + 14f, lineY, bodyMutedPaint)
                        lineY += 13f
                    }

                    val amountPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = darkText
                        textSize = 13f
                        textAlign = Paint.Align.RIGHT
                        typeface = boldTypeface
                    }
                    // The amount is anchored near the top right of the row, level with the first
                    // description line, however many lines wrap.
                    canvas.drawText(
                        draft.amountLabel.ifBlank { "—" },
                        PAGE_WIDTH_PT - MARGIN_X - 14f,
                        cursorY + 26f,
                        amountPaint
                    )

                    cursorY += rowHeight + 16f

                    // ── Total banner ───────────────────────────────────────────
                    val totalBannerWidth = 240f
                    // The banner is 240 points wide and aligned to the right margin, so its left
                    // edge is at 555 - 240 = 315.
                    val totalBanner = RectF(
                        PAGE_WIDTH_PT - MARGIN_X - totalBannerWidth,
                        cursorY,
                        PAGE_WIDTH_PT - MARGIN_X,
                        cursorY + 54f
                    )
                    val totalFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = totalBannerColor }
                    canvas.drawRoundRect(totalBanner, 8f, 8f, totalFill)
                    val totalStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = accentTeal
                        style = Paint.Style.STROKE
                        strokeWidth = 1.2f
                    }
                    canvas.drawRoundRect(totalBanner, 8f, 8f, totalStroke)

                    val totalLabelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = Color.parseColor("#047857")
                        textSize = 9f
                        typeface = boldTypeface
                    }
                    canvas.drawText("TOTAL AMOUNT DUE", totalBanner.left + 14f, totalBanner.top + 20f, totalLabelPaint)

                    val totalValuePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = Color.parseColor("#065F46")
                        textSize = 16f
                        textAlign = Paint.Align.RIGHT
                        typeface = boldTypeface
                    }
                    // Amount and currency are joined and then trimmed, so a blank currency leaves
                    // no trailing space.
                    canvas.drawText(
                        "${draft.amountLabel} ${draft.currency}".trim(),
                        totalBanner.right - 14f,
                        totalBanner.top + 40f,
                        totalValuePaint
                    )

                    // Moves past the 54-point banner plus 22 points of spacing. Everything up to
                    // here is drawn on page one with no break check. From here on, each block
                    // checks its height against the footer line first: the breakdown heading needs
                    // 90 points, so cursorY 710 gives 800 > 790 and forces a new page.
                    cursorY += 76f

                    // ── Payment plan breakdown ─────────────────────────────────
                    if (cursorY + 90f > FOOTER_TOP_Y) {
                        canvas = finishCurrentPageAndStartNext()
                        cursorY = 76f
                    }
                    canvas.drawText(
                        "PAYMENT PLAN BREAKDOWN (${draft.paymentPlan.label.uppercase()})",
                        MARGIN_X,
                        cursorY,
                        labelPaint
                    )
                    cursorY += 16f
                    // Each bullet checks for 18 points of room before it is drawn and then
                    // advances 14, so a long step list can span several pages.
                    draft.paymentPlan.breakdownSteps.forEach { step ->
                        if (cursorY + 18f > FOOTER_TOP_Y) {
                            canvas = finishCurrentPageAndStartNext()
                            cursorY = 76f
                        }
                        canvas.drawText("•  $step", MARGIN_X + 6f, cursorY, bodyMutedPaint)
                        cursorY += 14f
                    }
                    cursorY += 14f

                    // ── Terms / notes (paginated across pages if needed) ───────
                    val paymentNotes = draft.notes.trim().ifBlank {
                        "Please submit your payment receipt and transaction reference inside the Northwind Client app under Invoices & Payments for instant verification."
                    }
                    // Notes wrap to 515 - 24 = 491 points; blank lines inside the notes come back
                    // from wrapText as empty entries, so paragraph gaps are kept.
                    val noteLines = wrapText(paymentNotes, bodyMutedPaint, CONTENT_WIDTH - 24f)
                    // A new page starts when fewer than 46 points remain above the footer line for
                    // the heading and the top of the first notes box.
                    if (cursorY + 46f > FOOTER_TOP_Y) {
                        canvas = finishCurrentPageAndStartNext()
                        cursorY = 76f
                    }
                    canvas.drawText("NOTES & PAYMENT INSTRUCTIONS", MARGIN_X, cursorY, labelPaint)
                    cursorY += 14f

                    val noteLineHeight = 14f
                    var noteIndex = 0
                    // Notes are drawn as boxed chunks, one per page. Each chunk takes as many
                    // 14-point lines as fit between the cursor and 24 points above the footer,
                    // with a minimum of one. Starting at cursorY 100, (790 - 100 - 24) / 14 =
                    // 47.57, so the chunk gets 47 lines.
                    while (noteIndex < noteLines.size) {
                        val availableHeight = FOOTER_TOP_Y - cursorY - 24f
                        val linesPerChunk = (availableHeight / noteLineHeight).toInt().coerceAtLeast(1)
                        val chunkLines = noteLines.subList(
                            noteIndex,
                            (noteIndex + linesPerChunk).coerceAtMost(noteLines.size)
                        )
                        // Box height is the chunk's lines plus 22 points of padding; the first
                        // baseline is 18 points below the box top.
                        val boxHeight = chunkLines.size * noteLineHeight + 22f
                        val notesBox = RectF(MARGIN_X, cursorY, PAGE_WIDTH_PT - MARGIN_X, cursorY + boxHeight)
                        canvas.drawRoundRect(notesBox, 8f, 8f, infoFill)
                        canvas.drawRoundRect(notesBox, 8f, 8f, infoStroke)
                        var noteLineY = cursorY + 18f
                        chunkLines.forEach { line ->
                            canvas.drawText(line, MARGIN_X + 12f, noteLineY, bodyMutedPaint)
                            noteLineY += noteLineHeight
                        }
                        noteIndex += chunkLines.size
                        // Only when lines remain does it break the page and continue on the fresh
                        // canvas at 76; otherwise the cursor moves past the box.
                        if (noteIndex < noteLines.size) {
                            canvas = finishCurrentPageAndStartNext()
                            cursorY = 76f
                        } else {
                            cursorY += boxHeight + 12f
                        }
                    }

                    // The last page is still open here. The helper only closes pages it replaces,
                    // so this footer and finishPage must run before writeTo.
                    drawFooter(canvas, pageNumber, cleanNumber)
                    pdfDocument.finishPage(page)

                    // use closes the stream even if writeTo throws; an exception here sends
                    // control to the fallback below.
                    FileOutputStream(outputFile).use { stream ->
                        pdfDocument.writeTo(stream)
                        stream.flush()
                    }

                    val byteSize = outputFile.length().coerceAtLeast(0L)
                    val sizeLabel = FileMetadataHelper.formatByteSize(byteSize)

                    // pageCount is the last page number, since pages are numbered from 1 without
                    // gaps.
                    GeneratedInvoicePdf(
                        file = outputFile,
                        fileName = fileName,
                        sizeBytes = byteSize,
                        sizeLabel = sizeLabel,
                        pageCount = pageNumber,
                        draft = draft.copy(invoiceNumber = cleanNumber)
                    )
                } finally {
                    // Close is wrapped so that a failure while closing does not replace the
                    // drawing result or its exception, and the document is released on both paths.
                    runCatching { pdfDocument.close() }
                }
            }

            // On failure the partly written file is replaced by the plain-text PDF; any error from
            // that writer propagates to the outer runCatching.
            if (pdfResult.isFailure) {
                val safeDraft = draft.copy(invoiceNumber = cleanNumber)
                val issuedDate = SimpleDateFormat("MMM dd, yyyy", Locale.US).format(Date())
                val pages = writeMinimalValidPdf(outputFile, safeDraft, issuedDate)
                val byteSize = outputFile.length().coerceAtLeast(0L)
                pdfResult = Result.success(
                    GeneratedInvoicePdf(
                        file = outputFile,
                        fileName = fileName,
                        sizeBytes = byteSize,
                        sizeLabel = FileMetadataHelper.formatByteSize(byteSize),
                        pageCount = pages,
                        draft = draft.copy(invoiceNumber = cleanNumber)
                    )
                )
            }
            // Unwraps into the outer runCatching, which builds the Result the caller receives.
            pdfResult.getOrThrow()
        }
    }

    /**
     * Rasterizes every page of [pdfFile] into [Bitmap]s for in-app preview (Android [PdfRenderer]).
     */
    suspend fun renderPreviewPages(pdfFile: File, targetWidthPx: Int = 1080): List<Bitmap> =
        withContext(Dispatchers.IO) {
            // A missing or empty file yields an empty list without opening a renderer; open or
            // render errors also yield an empty list through getOrDefault, dropping any bitmaps
            // already created.
            if (!pdfFile.exists() || pdfFile.length() <= 0L) return@withContext emptyList()
            runCatching {
                val pages = mutableListOf<Bitmap>()
                ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY).use { pfd ->
                    PdfRenderer(pfd).use { renderer ->
                        val width = targetWidthPx.coerceIn(320, 1440)
                        for (index in 0 until renderer.pageCount) {
                            // Height keeps the page's aspect ratio and is then clamped to
                            // 320..2200; for example, a 595 by 842 page at width 1080 gives 1080 /
                            // 595 * 842 ≈ 1528. coerceAtLeast(1) avoids dividing by a zero page
                            // width.
                            renderer.openPage(index).use { page ->
                                val height = (width.toFloat() / page.width.coerceAtLeast(1) * page.height)
                                    .toInt()
                                    .coerceIn(320, 2200)
                                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                                // Filled white first because a new ARGB bitmap starts transparent
                                // and render draws over the existing pixels.
                                bitmap.eraseColor(Color.WHITE)
                                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                                pages.add(bitmap)
                            }
                        }
                    }
                }
                pages
            }.getOrDefault(emptyList())
        }

    /**
     * Draws a one-line identifier at baseline 42 and a rule at y 52 on pages after the first;
     * content on those pages resumes at 76.
     */
    private fun drawContinuationHeader(canvas: Canvas, invoiceNumber: String, pageNumber: Int) {
        val continuationPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#64748B")
            textSize = 9.5f
        }
        canvas.drawText(
            "Northwind Studio  •  Invoice #$invoiceNumber (Page $pageNumber)",
            MARGIN_X,
            42f,
            continuationPaint
        )
        val rule = Paint().apply { color = Color.parseColor("#CBD5E1"); strokeWidth = 1f }
        canvas.drawLine(MARGIN_X, 52f, PAGE_WIDTH_PT - MARGIN_X, 52f, rule)
    }

    /**
     * Draws the rule at FOOTER_TOP_Y and a line of text 34 points above the bottom edge, with the
     * page label right-aligned. It prints the page number passed in, so the page-break helper
     * calls it before incrementing.
     */
    private fun drawFooter(canvas: Canvas, pageNumber: Int, invoiceNumber: String) {
        val footerPaint = Paint().apply {
            color = Color.parseColor("#CBD5E1")
            strokeWidth = 1f
        }
        canvas.drawLine(MARGIN_X, FOOTER_TOP_Y, PAGE_WIDTH_PT - MARGIN_X, FOOTER_TOP_Y, footerPaint)
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#64748B")
            textSize = 8.5f
        }
        canvas.drawText(
            "Generated by Northwind Studio Admin Portal  •  Invoice #$invoiceNumber",
            MARGIN_X,
            PAGE_HEIGHT_PT - 34f,
            textPaint
        )
        val pageLabelPaint = Paint(textPaint).apply { textAlign = Paint.Align.RIGHT }
        canvas.drawText(
            "Page $pageNumber",
            PAGE_WIDTH_PT - MARGIN_X,
            PAGE_HEIGHT_PT - 34f,
            pageLabelPaint
        )
    }

    /**
     * Greedy word wrapper. It adds words to a line while the measured width fits and emits the
     * line when the next word would overflow. A word wider than maxWidth is broken character by
     * character. Each newline-separated paragraph is wrapped on its own, and a blank paragraph
     * yields an empty string so vertical gaps survive.
     */
    internal fun wrapText(text: String, paint: Paint, maxWidth: Float): List<String> {
        val out = mutableListOf<String>()
        val paragraphs = text.split('\n')
        for (paragraph in paragraphs) {
            val trimmed = paragraph.trim()
            if (trimmed.isEmpty()) {
                out.add("")
                continue
            }
            // Trimmed text is split on runs of whitespace, so tabs and repeated spaces collapse
            // into single spaces in the output.
            val words = trimmed.split(Regex("\\s+"))
            var line = StringBuilder()
            for (word in words) {
                val candidate = if (line.isEmpty()) word else "$line $word"
                if (paint.measureText(candidate) <= maxWidth) {
                    line = StringBuilder(candidate)
                } else {
                    if (line.isNotEmpty()) out.add(line.toString())
                    // A word that fits alone starts the next line. A wider word is sliced so each
                    // slice fits, except that a single character wider than maxWidth is kept as
                    // its own slice.
                    if (paint.measureText(word) <= maxWidth) {
                        line = StringBuilder(word)
                    } else {
                        var chunk = StringBuilder()
                        for (char in word) {
                            val next = "$chunk$char"
                            if (paint.measureText(next) > maxWidth && chunk.isNotEmpty()) {
                                out.add(chunk.toString())
                                chunk = StringBuilder(char.toString())
                            } else {
                                chunk.append(char)
                            }
                        }
                        // The last slice stays open as the current line, so the following words
                        // may join it.
                        line = chunk
                    }
                }
            }
            if (line.isNotEmpty()) out.add(line.toString())
        }
        return out.ifEmpty { listOf("") }
    }

    /**
     * Returns the text unchanged when it fits. Otherwise it drops characters from the end one at a
     * time until the prefix plus an ellipsis fits, or returns just the ellipsis if no prefix fits.
     * Each step measures again, so the cost grows with the length of the text.
     */
    private fun String.elideToWidth(paint: Paint, maxWidth: Float): String {
        if (paint.measureText(this) <= maxWidth) return this
        var end = length
        val ellipsis = "…"
        while (end > 0 && paint.measureText(substring(0, end) + ellipsis) > maxWidth) {
            end--
        }
        return if (end <= 0) ellipsis else substring(0, end) + ellipsis
    }

    /** Writes a plain-text PDF by hand without [PdfDocument]; returns the page count. */
    private fun writeMinimalValidPdf(
        outputFile: File,
        draft: InvoicePdfDraft,
        issuedDate: String
    ): Int {
        // Fallback content is a flat list of labelled lines. Note lines are trimmed, blank ones
        // are dropped, and long ones are cut into 82-character pieces without regard for word
        // boundaries.
        val plainLines = buildList {
            add("NORTHWIND STUDIO - INVOICE #${draft.invoiceNumber}")
            add("Issued: $issuedDate | Status: ${draft.statusLabel}")
            add("Bill To: ${draft.clientName} (${draft.clientEmail})")
            add("Project: ${draft.projectTitle}")
            add("Title: ${draft.title}")
            add("Payment Plan: ${draft.paymentPlan.label}")
            add("Stage: ${draft.installmentStage.label}")
            add("Amount Due: ${draft.amountLabel} ${draft.currency}".trim())
            add("Due Date: ${draft.dueDate.ifBlank { "Upon Receipt" }}")
            if (draft.notes.isNotBlank()) {
                add("Notes:")
                draft.notes.lines().forEach { line ->
                    val trimmed = line.trim()
                    if (trimmed.isNotEmpty()) {
                        trimmed.chunked(82).forEach { add(it) }
                    }
                }
            }
        }
        // 42 lines at 15 points of leading from y 790 reach down to 790 - 41 * 15 = 175, still
        // inside the page.
        val linesPerPage = 42
        // Lines are split into pages of at most 42, so 50 lines give pages of 42 and 8.
        val pages = plainLines.chunked(linesPerPage).ifEmpty { listOf(listOf("Invoice #${draft.invoiceNumber}")) }
        // Each page's content stream opens a text object, selects font resource F1 at 11 points,
        // moves to (44, 790) and sets 15-point leading. It shows the first line and uses T* to
        // step down before each later line.
        val contents = pages.map { pageLines ->
            buildString {
                appendLine("BT")
                appendLine("/F1 11 Tf")
                appendLine("44 790 Td")
                appendLine("15 TL")
                pageLines.forEachIndexed { index, line ->
                    val safeLine = line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
                    if (index == 0) appendLine("($safeLine) Tj") else appendLine("T* ($safeLine) Tj")
                }
                append("ET")
            }
        }
        val pdf = StringBuilder("%PDF-1.4\n")
        // Objects are numbered 1 catalog, 2 page tree, 3 font, then one page and content pair per
        // page; slot 0 is the free entry. Two pages give 3 + 4 + 1 = 8 slots, with pages at 4 and
        // 6 and their contents at 5 and 7.
        val objectOffsets = IntArray((3 + contents.size * 2) + 1)
        fun appendObject(objectId: Int, body: String) {
            // Offsets are character counts in the builder; they equal byte offsets because the
            // whole document is written as US-ASCII, one byte per character.
            objectOffsets[objectId] = pdf.length
            pdf.append("$objectId 0 obj\n$body\nendobj\n")
        }
        appendObject(1, "<< /Type /Catalog /Pages 2 0 R >>")
        val pageIds = contents.indices.map { 4 + it * 2 }
        // The Kids array lists the page objects in order, and Count matches their number.
        appendObject(2, "<< /Type /Pages /Kids [${pageIds.joinToString(" ") { "$it 0 R" }}] /Count ${contents.size} >>")
        appendObject(3, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>")
        contents.forEachIndexed { index, content ->
            val pageId = 4 + index * 2
            val contentId = pageId + 1
            appendObject(
                pageId,
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $PAGE_WIDTH_PT $PAGE_HEIGHT_PT] " +
                    "/Resources << /Font << /F1 3 0 R >> >> /Contents $contentId 0 R >>"
            )
            // Length is the byte count of the stream content, without the newlines around it.
            val streamBody = "<< /Length ${content.toByteArray(Charsets.US_ASCII).size} >>\nstream\n${content}\nendstream"
            appendObject(contentId, streamBody)
        }
        // The cross-reference table starts here; startxref records this offset so readers can find
        // the table from the end of the file.
        val xrefOffset = pdf.length
        pdf.append("xref\n0 ${objectOffsets.size}\n")
        // Object 0 heads the free list, with generation 65535.
        pdf.append("0000000000 65535 f \n")
        for (id in 1 until objectOffsets.size) {
            // Each entry is exactly 20 bytes: a zero-padded 10-digit offset, a space, a 5-digit
            // generation, a space, n, a space and a newline, as the fixed-width table layout
            // requires; Locale.US keeps the digits ASCII.
            pdf.append(String.format(Locale.US, "%010d 00000 n \n", objectOffsets[id]))
        }
        pdf.append("trailer\n<< /Size ${objectOffsets.size} /Root 1 0 R >>\n")
        pdf.append("startxref\n$xrefOffset\n%%EOF\n")
        FileOutputStream(outputFile).use { fos ->
            fos.write(pdf.toString().toByteArray(Charsets.US_ASCII))
            fos.flush()
        }
        return pages.size
    }
}
