package com.example.ui.admin

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.model.ClientInvoice
import com.example.data.model.ClientProfile
import com.example.data.model.ClientProject
import com.example.data.model.InstallmentStage
import com.example.data.model.InvoiceStatus
import com.example.data.model.PaymentPlanOption
import com.example.data.pdf.InvoicePdfDraft
import com.example.ui.dashboard.LiveSyncLine
import com.example.ui.theme.amberGold
import com.example.ui.theme.coralRed
import com.example.ui.theme.cyberViolet
import com.example.ui.theme.electricBlue
import com.example.ui.theme.mintEmerald
import com.example.ui.theme.neonCyan
import com.example.ui.viewmodel.PortalActionState
import com.example.ui.viewmodel.UiState

/**
 * The Admin tab: every client, project and invoice, an invoice draft form whose PDF opens in a
 * preview sheet, and the status actions on each invoice. A null view model means the account is
 * no longer an admin, so only a notice is shown.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdminPortalRoute(
    currentUserId: String,
    adminViewModel: AdminPortalViewModel?,
) {
    if (adminViewModel == null) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp)
                .testTag("admin_access_required"),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "Admin access is needed to open the Admin Portal.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        return
    }
    val context = LocalContext.current
    val clientsState by adminViewModel.clientsState.collectAsStateWithLifecycle()
    val projectsState by adminViewModel.projectsState.collectAsStateWithLifecycle()
    val invoicesState by adminViewModel.invoicesState.collectAsStateWithLifecycle()
    val pdfPreviewState by adminViewModel.pdfPreviewState.collectAsStateWithLifecycle()
    val actionState by adminViewModel.actionState.collectAsStateWithLifecycle()
    val liveSyncState by adminViewModel.liveSyncState.collectAsStateWithLifecycle()
    // The open draft, edited in the dialog below; null while no draft form is shown. Keyed on the
    // account so a new admin never sees another's half-written draft.
    var draft by remember(currentUserId) { mutableStateOf<InvoicePdfDraft?>(null) }
    val projects = (projectsState as? UiState.Success<List<ClientProject>>)?.data.orEmpty()

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .testTag("admin_portal_list"),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Text(
                text = "Admin Portal",
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
            )
        }
        item { LiveSyncLine(liveSyncState, "admin_sync_state") }
        item { AdminActionBanner(actionState, adminViewModel::clearActionState) }

        adminSection("Clients", "clients", clientsState) { client -> AdminClientCard(client) }
        adminSection("Projects", "projects", projectsState) { project ->
            AdminProjectCard(project, onCreateInvoice = { draft = newDraftFor(project) })
        }
        adminSection("Invoices", "invoices", invoicesState) { invoice ->
            AdminInvoiceCard(
                invoice = invoice,
                onReissue = {
                    draft = reissueDraftFor(invoice, projects.firstOrNull { it.id == invoice.projectId })
                },
                onSetStatus = { status -> adminViewModel.updateInvoiceStatus(invoice.id, status) },
            )
        }
    }

    draft?.let { current ->
        InvoiceDraftDialog(
            draft = current,
            onDraftChange = { draft = it },
            onGenerate = {
                adminViewModel.generateAndPreviewPdf(context, current)
                draft = null
            },
            onDismiss = { draft = null },
        )
    }

    if (pdfPreviewState != AdminPdfPreviewState.Hidden) {
        ModalBottomSheet(
            onDismissRequest = adminViewModel::dismissPdfPreview,
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = MaterialTheme.colorScheme.surface,
        ) {
            InvoicePdfPreviewSheetContent(
                previewState = pdfPreviewState,
                onSavePdfToUri = { file, uri -> adminViewModel.downloadPdfToUri(context, file, uri) },
                onSendToClient = adminViewModel::sendGeneratedPdfToClient,
                onDismiss = adminViewModel::dismissPdfPreview,
            )
        }
    }
}

/** A section title, then the list's rows, a spinner while loading, or the load error. */
private fun <T> LazyListScope.adminSection(
    title: String,
    key: String,
    state: UiState<List<T>>,
    row: @Composable (T) -> Unit,
) {
    item {
        Text(
            text = title,
            color = neonCyan,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(top = 8.dp),
        )
    }
    when (state) {
        UiState.Loading -> item {
            CircularProgressIndicator(color = neonCyan, modifier = Modifier.testTag("admin_${key}_loading"))
        }
        is UiState.Error -> item {
            Text(
                text = state.message,
                color = coralRed,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.testTag("admin_${key}_error"),
            )
        }
        is UiState.Success -> if (state.data.isEmpty()) {
            item {
                Text(
                    text = "No $key yet.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.testTag("admin_${key}_empty"),
                )
            }
        } else {
            items(state.data) { entry -> row(entry) }
        }
    }
}

@Composable
private fun AdminActionBanner(actionState: PortalActionState, onClear: () -> Unit) {
    val (message, color) = when (actionState) {
        PortalActionState.Idle -> return
        PortalActionState.Submitting -> "Working…" to electricBlue
        is PortalActionState.Success -> actionState.message to mintEmerald
        is PortalActionState.Error -> actionState.message to coralRed
    }
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("admin_action_message"),
        shape = RoundedCornerShape(12.dp),
        color = color.copy(alpha = 0.14f),
        border = BorderStroke(1.dp, color.copy(alpha = 0.45f)),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = message,
                color = color,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.weight(1f),
            )
            if (actionState != PortalActionState.Submitting) {
                TextButton(onClick = onClear, modifier = Modifier.testTag("admin_action_message_dismiss")) {
                    Text("Dismiss")
                }
            }
        }
    }
}

@Composable
private fun AdminCard(tag: String, content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(tag),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) { content() }
    }
}

@Composable
private fun CardTitle(text: String) = Text(
    text = text,
    color = MaterialTheme.colorScheme.onSurface,
    style = MaterialTheme.typography.titleSmall,
    fontWeight = FontWeight.SemiBold,
)

@Composable
private fun CardLine(text: String, color: Color = MaterialTheme.colorScheme.onSurfaceVariant) = Text(
    text = text,
    color = color,
    style = MaterialTheme.typography.bodySmall,
)

@Composable
private fun AdminClientCard(client: ClientProfile) = AdminCard("admin_client_card") {
    CardTitle(client.displayName.ifBlank { "Unnamed client" })
    CardLine(client.email)
    CardLine("Company: ${client.companyName.ifBlank { "—" }} • Phone: ${client.phone.ifBlank { "—" }}")
    CardLine(client.resolvedApprovalStatus().label, amberGold)
}

@Composable
private fun AdminProjectCard(project: ClientProject, onCreateInvoice: () -> Unit) = AdminCard("admin_project_card") {
    CardTitle(project.title.ifBlank { "Untitled project" })
    CardLine("Client: ${project.clientName} (${project.clientEmail})")
    CardLine("${project.resolvedStatus().label} • ${project.clampedProgress()}%", electricBlue)
    LinearProgressIndicator(
        progress = { project.clampedProgress() / 100f },
        modifier = Modifier.fillMaxWidth(),
        color = neonCyan,
    )
    CardLine(
        "Payment plan: " + (project.resolvedPaymentPlan()?.label
            ?: project.paymentPlanLabel.ifBlank { "Not chosen" }),
        cyberViolet,
    )
    OutlinedButton(onClick = onCreateInvoice, modifier = Modifier.testTag("create_invoice_${project.id}")) {
        Text("Create Invoice PDF")
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AdminInvoiceCard(
    invoice: ClientInvoice,
    onReissue: () -> Unit,
    onSetStatus: (InvoiceStatus) -> Unit,
) = AdminCard("admin_invoice_card") {
    val status = invoice.resolvedStatus()
    CardTitle("#${invoice.invoiceNumber} — ${invoice.title}")
    CardLine("Client: ${invoice.clientName} (${invoice.clientEmail})")
    CardLine("${invoice.amountLabel} ${invoice.currency}", mintEmerald)
    CardLine(status.label, amberGold)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each action is offered unless the invoice already has that status.
        TextButton(
            onClick = { onSetStatus(InvoiceStatus.APPROVED) },
            enabled = status != InvoiceStatus.APPROVED,
            modifier = Modifier.testTag("approve_invoice_${invoice.id}"),
        ) { Text("Approve") }
        TextButton(
            onClick = { onSetStatus(InvoiceStatus.PAID) },
            enabled = status != InvoiceStatus.PAID,
            modifier = Modifier.testTag("mark_paid_invoice_${invoice.id}"),
        ) { Text("Mark Paid", color = mintEmerald) }
        TextButton(
            onClick = { onSetStatus(InvoiceStatus.REJECTED) },
            enabled = status != InvoiceStatus.REJECTED,
            modifier = Modifier.testTag("reject_receipt_${invoice.id}"),
        ) { Text("Reject Receipt", color = coralRed) }
        OutlinedButton(onClick = onReissue, modifier = Modifier.testTag("reissue_invoice_${invoice.id}")) {
            Text("Re-issue PDF")
        }
    }
}

/** A blank draft for the project, on the project's payment plan (full advance when it has none). */
private fun newDraftFor(project: ClientProject): InvoicePdfDraft {
    val plan = project.resolvedPaymentPlan() ?: PaymentPlanOption.FULL_ADVANCE
    return InvoicePdfDraft(
        invoiceNumber = "",
        projectId = project.id,
        projectTitle = project.title,
        clientUserId = project.userId,
        clientName = project.clientName,
        clientEmail = project.clientEmail,
        serviceCategory = project.serviceCategory,
        title = "",
        paymentPlan = plan,
        installmentStage = InstallmentStage.stagesForPlan(plan).first(),
        amountLabel = "",
        dueDate = "",
    )
}

/** The invoice's own values, so that sending updates it rather than creating another. */
private fun reissueDraftFor(invoice: ClientInvoice, project: ClientProject?) = InvoicePdfDraft(
    existingInvoiceId = invoice.id,
    invoiceNumber = invoice.invoiceNumber,
    projectId = invoice.projectId,
    projectTitle = invoice.projectTitle,
    clientUserId = invoice.userId,
    clientName = invoice.clientName,
    clientEmail = invoice.clientEmail,
    serviceCategory = project?.serviceCategory.orEmpty(),
    title = invoice.title,
    paymentPlan = invoice.resolvedPaymentPlan() ?: PaymentPlanOption.FULL_ADVANCE,
    installmentStage = invoice.resolvedStage(),
    amountLabel = invoice.amountLabel,
    currency = invoice.currency,
    dueDate = invoice.dueDate,
    notes = invoice.notes,
    existingInvoiceFileUrl = invoice.invoiceFileUrl,
)

@Composable
private fun InvoiceDraftDialog(
    draft: InvoicePdfDraft,
    onDraftChange: (InvoicePdfDraft) -> Unit,
    onGenerate: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("invoice_draft_dialog"),
        title = {
            Text(if (draft.existingInvoiceId == null) "New Invoice" else "Re-issue Invoice")
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                CardLine("${draft.projectTitle} • ${draft.clientName} (${draft.clientEmail})")
                DraftField("Invoice number", draft.invoiceNumber, "draft_invoice_number") {
                    onDraftChange(draft.copy(invoiceNumber = it))
                }
                DraftField("Invoice title", draft.title, "draft_title") { onDraftChange(draft.copy(title = it)) }
                Text("Payment plan", style = MaterialTheme.typography.labelMedium)
                PaymentPlanOption.entries.forEach { plan ->
                    FilterChip(
                        selected = draft.paymentPlan == plan,
                        onClick = {
                            onDraftChange(
                                draft.copy(paymentPlan = plan, installmentStage = InstallmentStage.stagesForPlan(plan).first())
                            )
                        },
                        label = { Text(plan.label) },
                        modifier = Modifier.testTag("draft_plan_${plan.name.lowercase()}"),
                    )
                }
                Text("Installment stage", style = MaterialTheme.typography.labelMedium)
                InstallmentStage.stagesForPlan(draft.paymentPlan).forEach { stage ->
                    FilterChip(
                        selected = draft.installmentStage == stage,
                        onClick = { onDraftChange(draft.copy(installmentStage = stage)) },
                        label = { Text(stage.label) },
                        modifier = Modifier.testTag("draft_stage_${stage.name.lowercase()}"),
                    )
                }
                DraftField("Amount", draft.amountLabel, "draft_amount") { onDraftChange(draft.copy(amountLabel = it)) }
                DraftField("Currency", draft.currency, "draft_currency") { onDraftChange(draft.copy(currency = it)) }
                DraftField("Due date", draft.dueDate, "draft_due_date") { onDraftChange(draft.copy(dueDate = it)) }
                DraftField("Notes", draft.notes, "draft_notes", singleLine = false) {
                    onDraftChange(draft.copy(notes = it))
                }
            }
        },
        confirmButton = {
            Button(onClick = onGenerate, modifier = Modifier.testTag("generate_invoice_pdf_button")) {
                Text("Generate PDF")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
    )
}

@Composable
private fun DraftField(
    label: String,
    value: String,
    tag: String,
    singleLine: Boolean = true,
    onValueChange: (String) -> Unit,
) = OutlinedTextField(
    value = value,
    onValueChange = onValueChange,
    label = { Text(label) },
    singleLine = singleLine,
    modifier = Modifier
        .fillMaxWidth()
        .testTag(tag),
)
