/*
 * Builds the client's Projects tab as one lazy list of sections, with the action banner composed
 * above it. Each list state goes through stateItems, which turns a UiState into a loading row, an
 * error line, an empty note or keyed cards. Cards and forms collect input locally and pass each
 * job to a callback. Their buttons are disabled while actionState is Submitting. Picked files and
 * receipts live in state owned by DashboardScreen and passed down. Text drafts use
 * rememberSaveable keyed by project id, invoice id or tag, so each card keeps its own values.
 */
package com.example.ui.dashboard

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.firebase.LiveSyncState
import com.example.data.model.ClientApprovalStatus
import com.example.data.model.ClientInvoice
import com.example.data.model.ClientProfile
import com.example.data.model.ClientProject
import com.example.data.model.DesignReviewStatus
import com.example.data.model.InstallmentStage
import com.example.data.model.PaymentPlanOption
import com.example.data.model.PendingUploadAttachment
import com.example.data.model.ProjectFile
import com.example.data.model.ProjectFileType
import com.example.data.model.ServiceRequest
import com.example.data.model.StrangerServiceCatalog
import com.example.data.model.UploadProgressState
import com.example.data.repository.FileMetadataHelper
import com.example.ui.services.ReceiptActions
import com.example.ui.services.launchExternal
import com.example.ui.services.rememberClearAfterSuccess
import com.example.ui.theme.amberGold
import com.example.ui.theme.coralRed
import com.example.ui.theme.cyberViolet
import com.example.ui.theme.electricBlue
import com.example.ui.theme.mintEmerald
import com.example.ui.theme.neonCyan
import com.example.ui.viewmodel.PortalActionState
import com.example.ui.viewmodel.ProjectDispatchReceipt
import com.example.ui.viewmodel.UiState
import java.text.DateFormat
import java.util.Date

/**
 * The Projects tab: the client's header, live projects, service requests, files and invoices, and
 * a new-project form, each job handed to its callback. The action banner sits above the list, so a
 * result stays in view wherever the list is scrolled.
 */
@Composable
fun DashboardScreen(
    clientName: String,
    clientEmail: String,
    currentProfile: ClientProfile?,
    projectsState: UiState<List<ClientProject>>,
    serviceRequestsState: UiState<List<ServiceRequest>>,
    actionState: PortalActionState,
    onNavigateToServices: () -> Unit,
    onSubmitProject: (String, String, String, String, String, String, String, PaymentPlanOption, List<PendingUploadAttachment>) -> Unit,
    onSubmitFeedback: (String, String) -> Unit,
    onClearActionState: () -> Unit,
    modifier: Modifier = Modifier,
    projectFilesState: UiState<List<ProjectFile>>,
    invoicesState: UiState<List<ClientInvoice>>,
    uploadProgressState: UploadProgressState,
    onUploadFiles: (String, String, List<PendingUploadAttachment>, ProjectFileType, String) -> Unit,
    onSubmitInvoicePayment: (ClientInvoice, String, String, String, PendingUploadAttachment?) -> Unit,
    onSubmitPaymentForProject: (ClientProject, InstallmentStage, String, String, String, String, PendingUploadAttachment?) -> Unit,
    onReviewDesignFile: (String, Boolean, String) -> Unit,
    onReviewDesignStage: (String, Boolean, String) -> Unit,
    onDeleteUploadedFile: (String, String) -> Unit,
    notificationsAllowed: Boolean,
    onEnableNotifications: () -> Unit,
    liveSyncState: LiveSyncState,
) {
    // busy is true only while an action is Submitting. Every submit, review, delete and upload
    // button below is disabled for that time, so a second job cannot start over the first.
    val busy = actionState == PortalActionState.Submitting
    // Projects are taken only from a Success state. While loading or on error the list is empty,
    // so UploadCard shows its "no project" note.
    val projects = (projectsState as? UiState.Success<List<ClientProject>>)?.data.orEmpty()
    // Picked files are held here rather than in the list items, which the list disposes when they
    // scroll out of view.
    val uploadFiles = remember { mutableStateListOf<PendingUploadAttachment>() }
    // These are attachments chosen for the new-project form. Like uploadFiles, they live above the
    // list so they survive the form scrolling out of view.
    val projectAttachments = remember { mutableStateListOf<PendingUploadAttachment>() }
    // Receipts are keyed "installment_<projectId>" or "invoice_<invoiceId>". The prefixes keep a
    // project and an invoice that share an id from overwriting each other's receipt.
    val receipts = remember { mutableStateMapOf<String, PendingUploadAttachment>() }

    Column(modifier = modifier.fillMaxSize()) {
        // The banner is composed outside the LazyColumn, so it is never recycled or scrolled away.
        ActionBanner(actionState, onClearActionState)
        LazyColumn(
            modifier = Modifier.fillMaxSize().testTag("dashboard_list"),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Every item gets a fixed key, and list items are prefixed by kind. This keeps all
            // keys in the LazyColumn unique, which it requires.
            item(key = "client_header") {
                ClientHeader(clientName, clientEmail, currentProfile, notificationsAllowed, onEnableNotifications, liveSyncState)
            }
            item(key = "projects_title") { SectionTitle("Your Projects") }
            stateItems(projectsState, "projects", { "project_${it.id}" }) { project ->
                val receiptKey = "installment_${project.id}"
                ProjectCard(
                    project = project,
                    busy = busy,
                    receipt = receipts[receiptKey],
                    onReceiptPicked = { receipts[receiptKey] = it },
                    onSubmitFeedback = onSubmitFeedback,
                    onReviewDesignStage = onReviewDesignStage,
                    onSubmitPaymentForProject = onSubmitPaymentForProject,
                )
            }
            item(key = "requests_title") { SectionTitle("Service Requests") }
            stateItems(serviceRequestsState, "service requests", { "request_${it.id}" }) { ServiceRequestCard(it) }
            item(key = "files_title") { SectionTitle("Project Files") }
            // The upload card is always shown, even while files are loading or failed, because it
            // needs only the loaded projects.
            item(key = "upload_card") { UploadCard(projects, uploadFiles, uploadProgressState, busy, onUploadFiles) }
            stateItems(projectFilesState, "files", { "file_${it.id}" }) { file ->
                FileCard(file, busy, onReviewDesignFile, onDeleteUploadedFile)
            }
            item(key = "invoices_title") { SectionTitle("Invoices") }
            stateItems(invoicesState, "invoices", { "invoice_${it.id}" }) { invoice ->
                val receiptKey = "invoice_${invoice.id}"
                InvoiceCard(invoice, busy, receipts[receiptKey], { receipts[receiptKey] = it }, onSubmitInvoicePayment)
            }
            item(key = "new_project") { NewProjectForm(projectAttachments, busy, actionState, onSubmitProject, onNavigateToServices) }
        }
    }
}

/** Loading, error, empty and loaded forms of one list section. */
private fun <T> LazyListScope.stateItems(
    state: UiState<List<T>>,
    noun: String,
    key: (T) -> Any,
    content: @Composable (T) -> Unit,
) {
    when (state) {
        UiState.Loading -> item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.padding(4.dp), color = neonCyan, strokeWidth = 2.dp)
                Text("Loading $noun…", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        is UiState.Error -> item { Text(state.message, color = coralRed, style = MaterialTheme.typography.bodyMedium) }
        is UiState.Success -> if (state.data.isEmpty()) {
            item { Text("No $noun yet.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        } else {
            items(state.data, key = key) { content(it) }
        }
    }
}

/**
 * Idle adds nothing, Submitting adds a label with an indeterminate bar, and Success or Error adds
 * a result banner. Success carries its dispatchReceipt and Error its fallbackDispatch; either may
 * be null.
 */
@Composable
private fun ActionBanner(actionState: PortalActionState, onClearActionState: () -> Unit) {
    when (actionState) {
        PortalActionState.Idle -> Unit
        PortalActionState.Submitting -> Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp).testTag("dashboard_action_progress"),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text("Submitting…", color = neonCyan, style = MaterialTheme.typography.labelMedium)
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        is PortalActionState.Success ->
            ResultBanner(actionState.message, mintEmerald, actionState.dispatchReceipt, onClearActionState)
        is PortalActionState.Error ->
            ResultBanner(actionState.message, coralRed, actionState.fallbackDispatch, onClearActionState)
    }
}

@Composable
private fun ResultBanner(
    message: String,
    color: Color,
    receipt: ProjectDispatchReceipt?,
    onClearActionState: () -> Unit,
) {
    // The fill uses the message color at 14% alpha and the border the same color at 45%. A Success
    // banner is therefore mint-tinted and an Error banner coral-tinted.
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp).testTag("dashboard_action_banner"),
        shape = RoundedCornerShape(12.dp),
        color = color.copy(alpha = 0.14f),
        border = BorderStroke(1.dp, color.copy(alpha = 0.45f)),
    ) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                message,
                color = color,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.testTag("dashboard_action_message"),
            )
            // The receipt lets the client send the project straight to the agency when the
            // portal could not, or keep a copy when it could.
            receipt?.let { ReceiptActions(it) }
            // Dismiss only calls onClearActionState. The banner stays until the state it reads
            // changes.
            TextButton(onClick = onClearActionState, modifier = Modifier.testTag("dashboard_action_dismiss")) {
                Text("Dismiss")
            }
        }
    }
}

@Composable
private fun ClientHeader(
    clientName: String,
    clientEmail: String,
    profile: ClientProfile?,
    notificationsAllowed: Boolean,
    onEnableNotifications: () -> Unit,
    liveSyncState: LiveSyncState,
) {
    Card(modifier = Modifier.fillMaxWidth().testTag("dashboard_client_header")) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Welcome, $clientName", style = MaterialTheme.typography.titleLarge)
            Text(clientEmail, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            // A null profile leaves approval null. The line then reads "Loading profile…" and
            // falls into the amber else branch, like any status other than approved or declined.
            val approval = profile?.resolvedApprovalStatus()
            Text(
                text = approval?.label ?: "Loading profile…",
                color = when (approval) {
                    ClientApprovalStatus.APPROVED -> mintEmerald
                    ClientApprovalStatus.DECLINED -> coralRed
                    else -> amberGold
                },
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.testTag("client_approval_status"),
            )
            LiveSyncLine(liveSyncState, "dashboard_sync_state")
            // The notification prompt is shown only while notifications are not allowed. Its
            // button just calls onEnableNotifications.
            if (!notificationsAllowed) {
                Text(
                    "Turn on notifications to hear about project updates, files and invoices.",
                    style = MaterialTheme.typography.bodySmall,
                )
                Button(onClick = onEnableNotifications, modifier = Modifier.testTag("enable_notifications_button")) {
                    Text("Enable notifications")
                }
            }
        }
    }
}

/** One line of live-sync state: "Online" / "Offline", then "Syncing…" and the last sync time when known. */
@Composable
internal fun LiveSyncLine(liveSyncState: LiveSyncState, tag: String) {
    val syncText = buildString {
        append(if (liveSyncState.isOnline) "Online" else "Offline")
        if (liveSyncState.isSyncing) append(" • Syncing…")
        // A lastSyncedAtMillis of 0 or less counts as never synced and leaves out the time.
        // Otherwise the time is shown in the device's short time format. Online and syncing with a
        // sync time gives "Online • Syncing… • Last sync " followed by that time.
        if (liveSyncState.lastSyncedAtMillis > 0L) {
            append(" • Last sync ")
            append(DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(liveSyncState.lastSyncedAtMillis)))
        }
    }
    Text(
        syncText,
        color = if (liveSyncState.isOnline) neonCyan else amberGold,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier.testTag(tag),
    )
}

@Composable
private fun ProjectCard(
    project: ClientProject,
    busy: Boolean,
    receipt: PendingUploadAttachment?,
    onReceiptPicked: (PendingUploadAttachment) -> Unit,
    onSubmitFeedback: (String, String) -> Unit,
    onReviewDesignStage: (String, Boolean, String) -> Unit,
    onSubmitPaymentForProject: (ClientProject, InstallmentStage, String, String, String, String, PendingUploadAttachment?) -> Unit,
) {
    val id = project.id
    // clampedProgress is used for both the percent text and the bar. At 45 the bar is given 45 /
    // 100f = 0.45.
    val progress = project.clampedProgress()
    val plan = project.resolvedPaymentPlan()
    Card(modifier = Modifier.fillMaxWidth().testTag("project_card_$id")) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                project.title,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.testTag("project_title_$id"),
            )
            Text(
                "${project.resolvedStatus().label} • $progress%",
                color = neonCyan,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.testTag("project_status_$id"),
            )
            LinearProgressIndicator(progress = { progress / 100f }, modifier = Modifier.fillMaxWidth())
            InfoLine("Current milestone", project.currentMilestone)
            InfoLine("Next milestone", project.nextMilestone)
            InfoLine("Target date", project.targetDate)
            InfoLine("Latest update", project.latestUpdate)
            // A milestone is ticked when it is in completedMilestones, matched by equality.
            // Entries in completedMilestones that are not in milestones are never drawn.
            project.milestones.forEach { milestone ->
                val done = milestone in project.completedMilestones
                Text(
                    if (done) "✓ $milestone" else "○ $milestone",
                    color = if (done) mintEmerald else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The project's own label and summary win. Only when they are blank does the resolved
            // plan fill in, and a null plan leaves the line blank, so InfoLine skips it.
            InfoLine("Payment plan", project.paymentPlanLabel.ifBlank { plan?.label.orEmpty() })
            InfoLine("Schedule", project.paymentScheduleSummary.ifBlank { plan?.scheduleSummary.orEmpty() })
            val design = project.resolvedDesignApproval()
            Text(
                "Design approval: ${design?.label ?: "Not requested yet"}",
                color = reviewColor(design),
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.testTag("project_design_status_$id"),
            )
            InfoLine("Design note", project.designReviewNote)
            project.resolvedDriveFolderUrl()?.let { LinkButton("Open Drive folder", it, "project_drive_$id") }

            HorizontalDivider()
            // Keyed on the project id, so each card keeps its own feedback draft and a reused slot
            // never shows another project's text. The draft is not cleared after sending.
            var feedback by rememberSaveable(id) { mutableStateOf("") }
            Field(feedback, { feedback = it }, "Feedback for the team", "feedback_input_$id")
            Button(
                onClick = { onSubmitFeedback(id, feedback) },
                enabled = !busy,
                modifier = Modifier.testTag("feedback_send_$id"),
            ) { Text("Send feedback") }

            HorizontalDivider()
            Text("Design stage review", style = MaterialTheme.typography.titleSmall)
            var designNote by rememberSaveable(id) { mutableStateOf("") }
            // Accept and Request changes send the same note. Only the Boolean differs: true
            // accepts, false asks for changes.
            Field(designNote, { designNote = it }, "Note (needed to request changes)", "design_note_$id")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    onClick = { onReviewDesignStage(id, true, designNote) },
                    enabled = !busy,
                    modifier = Modifier.testTag("design_accept_$id"),
                ) { Text("Accept design") }
                OutlinedButton(
                    onClick = { onReviewDesignStage(id, false, designNote) },
                    enabled = !busy,
                    modifier = Modifier.testTag("design_reject_$id"),
                ) { Text("Request changes", color = coralRed) }
            }

            HorizontalDivider()
            // The payment section is collapsed by default. Its open state is saved per project.
            var payOpen by rememberSaveable(id) { mutableStateOf(false) }
            TextButton(onClick = { payOpen = !payOpen }, modifier = Modifier.testTag("installment_toggle_$id")) {
                Text(if (payOpen) "Hide installment payment" else "Pay an installment", color = electricBlue)
            }
            if (payOpen) {
                // The stage choices come from the resolved plan. Until the client picks, the first
                // stage is selected, and the choice is saved per project id.
                val stages = InstallmentStage.stagesForPlan(plan)
                var stage by rememberSaveable(id) { mutableStateOf(stages.first()) }
                var amount by rememberSaveable(id) { mutableStateOf("") }
                ChoiceList(stages, stage, { it.label }, { "installment_stage_${id}_${it.name.lowercase()}" }) { stage = it }
                Field(amount, { amount = it }, "Amount (e.g. 15,000 PKR)", "installment_amount_$id")
                // The tag "installment_<id>" makes the payment fields' saved state and test tags
                // separate from those of any invoice form.
                PaymentFields("installment_$id", busy, receipt, onReceiptPicked) { channel, reference, note ->
                    onSubmitPaymentForProject(project, stage, amount, channel, reference, note, receipt)
                }
            }
        }
    }
}

@Composable
private fun ServiceRequestCard(request: ServiceRequest) {
    Card(modifier = Modifier.fillMaxWidth().testTag("service_request_${request.id}")) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(request.serviceCategory, style = MaterialTheme.typography.titleSmall)
            Text("${request.packageOption} • ${request.packagePriceLabel}", style = MaterialTheme.typography.bodyMedium)
            Text(request.resolvedStatus().label, color = amberGold, style = MaterialTheme.typography.labelMedium)
            InfoLine("Payment plan", request.resolvedPaymentPlanLabel())
            InfoLine("Schedule", request.resolvedPaymentScheduleSummary())
        }
    }
}

@Composable
private fun UploadCard(
    projects: List<ClientProject>,
    files: MutableList<PendingUploadAttachment>,
    uploadProgressState: UploadProgressState,
    busy: Boolean,
    onUploadFiles: (String, String, List<PendingUploadAttachment>, ProjectFileType, String) -> Unit,
) {
    val context = LocalContext.current
    // Picked files are appended, so several picks add up until an upload clears them. Each URI
    // becomes a pending attachment through FileMetadataHelper using the current context.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        files += uris.map { FileMetadataHelper.buildPendingAttachment(context, it) }
    }
    Card(modifier = Modifier.fillMaxWidth().testTag("upload_card")) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Upload files", style = MaterialTheme.typography.titleSmall)
            if (projects.isEmpty()) {
                Text(
                    "Files can be uploaded once you have a project.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                // projectId starts blank, so the card falls back to the first project until one is
                // picked. An id that is no longer in the list falls back the same way.
                var projectId by rememberSaveable { mutableStateOf("") }
                var type by rememberSaveable { mutableStateOf(ProjectFileType.DOCUMENT) }
                var note by rememberSaveable { mutableStateOf("") }
                val project = projects.firstOrNull { it.id == projectId } ?: projects.first()
                ChoiceList(projects, project, { it.title }, { "upload_project_${it.id}" }) { projectId = it.id }
                ChoiceList(ProjectFileType.entries, type, { it.label }, { "upload_type_${it.name.lowercase()}" }) { type = it }
                Field(note, { note = it }, "Note (optional)", "upload_note")
                files.forEach {
                    Text("📎 ${it.displayName} (${it.formatLabel}, ${it.sizeLabel})", style = MaterialTheme.typography.bodySmall)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { picker.launch("*/*") }, modifier = Modifier.testTag("upload_pick_button")) {
                        Text("Pick files")
                    }
                    // files.toList() hands the callback a copy, so the clear() that follows does
                    // not empty the list the callback received. The button needs at least one
                    // file, no action in progress and no upload running.
                    Button(
                        onClick = {
                            onUploadFiles(project.id, project.title, files.toList(), type, note)
                            files.clear()
                        },
                        enabled = files.isNotEmpty() && !busy && !uploadProgressState.isUploading,
                        modifier = Modifier.testTag("upload_submit_button"),
                    ) { Text("Upload") }
                }
            }
            // For example, the second of 3 files at 40% reads "Uploading <name> (2/3) 40%", with
            // the bar at 0.4. The bar shows only the current file, not the whole batch.
            if (uploadProgressState.isUploading) {
                Text(
                    "Uploading ${uploadProgressState.currentFileName} (${uploadProgressState.currentIndex}/" +
                        "${uploadProgressState.totalCount}) ${uploadProgressState.currentFilePercent}%",
                    style = MaterialTheme.typography.bodySmall,
                )
                LinearProgressIndicator(
                    progress = { uploadProgressState.currentFilePercent / 100f },
                    modifier = Modifier.fillMaxWidth().testTag("upload_progress"),
                )
            }
        }
    }
}

@Composable
private fun FileCard(
    file: ProjectFile,
    busy: Boolean,
    onReviewDesignFile: (String, Boolean, String) -> Unit,
    onDeleteUploadedFile: (String, String) -> Unit,
) {
    val id = file.id
    val review = file.resolvedReviewStatus()
    Card(modifier = Modifier.fillMaxWidth().testTag("file_card_$id")) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(file.title, style = MaterialTheme.typography.titleSmall)
            Text(
                listOf(file.resolvedType().label, file.fileFormat, file.fileSizeLabel).filter { it.isNotBlank() }.joinToString(" • "),
                style = MaterialTheme.typography.bodySmall,
            )
            InfoLine("Project", file.projectTitle)
            InfoLine("Shared by", file.sharedBy)
            Text(
                "Review: ${review.label}",
                color = reviewColor(review),
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.testTag("file_review_status_$id"),
            )
            InfoLine("Review note", file.reviewNote)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A valid https fileUrl is used trimmed. Otherwise the Drive open URL is used, and
                // when that is null there is no Open button.
                val openUrl = if (file.hasValidHttpsUrl()) file.fileUrl.trim() else file.resolvedDriveOpenUrl()
                openUrl?.let { LinkButton("Open", it, "file_open_$id") }
                // Delete appears only for files the client uploaded. It passes both the id and the
                // fileUrl.
                if (file.isClientUpload()) {
                    TextButton(
                        onClick = { onDeleteUploadedFile(id, file.fileUrl) },
                        enabled = !busy,
                        modifier = Modifier.testTag("file_delete_$id"),
                    ) { Text("Delete", color = coralRed) }
                }
            }
            // Only designs the team shared are the client's to review.
            if (!file.isClientUpload() && file.resolvedType() == ProjectFileType.DESIGN) {
                // The note is saved per file id and sent with both Approve and Reject. Only the
                // Boolean flag differs.
                var note by rememberSaveable(id) { mutableStateOf("") }
                Field(note, { note = it }, "Revision note (needed to reject)", "file_review_note_$id")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(
                        onClick = { onReviewDesignFile(id, true, note) },
                        enabled = !busy,
                        modifier = Modifier.testTag("file_approve_$id"),
                    ) { Text("Approve") }
                    OutlinedButton(
                        onClick = { onReviewDesignFile(id, false, note) },
                        enabled = !busy,
                        modifier = Modifier.testTag("file_reject_$id"),
                    ) { Text("Reject", color = coralRed) }
                }
            }
        }
    }
}

@Composable
private fun InvoiceCard(
    invoice: ClientInvoice,
    busy: Boolean,
    receipt: PendingUploadAttachment?,
    onReceiptPicked: (PendingUploadAttachment) -> Unit,
    onSubmitInvoicePayment: (ClientInvoice, String, String, String, PendingUploadAttachment?) -> Unit,
) {
    val id = invoice.id
    Card(modifier = Modifier.fillMaxWidth().testTag("invoice_card_$id")) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("${invoice.invoiceNumber} — ${invoice.title}", style = MaterialTheme.typography.titleSmall)
            // The amount label and currency are joined with a space, for example "15,000 PKR".
            Text("${invoice.amountLabel} ${invoice.currency}", color = mintEmerald, fontWeight = FontWeight.SemiBold)
            Text(
                invoice.resolvedStatus().label,
                color = amberGold,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.testTag("invoice_status_$id"),
            )
            InfoLine("Due", invoice.resolvedDueDate())
            // Each link is shown only when its check passes. Invoice and receipt URLs are trimmed
            // before they are opened.
            Row {
                if (invoice.hasInvoiceDocumentUrl()) LinkButton("Invoice PDF", invoice.invoiceFileUrl.trim(), "invoice_pdf_$id")
                if (invoice.hasPaymentReceiptUrl()) LinkButton("Receipt", invoice.paymentReceiptUrl.trim(), "invoice_receipt_$id")
                invoice.resolvedDriveOpenUrl()?.let { LinkButton("Drive", it, "invoice_drive_$id") }
            }
            // The payment toggle and form appear only when canClientSubmitPayment allows it. Its
            // open state is saved per invoice id.
            if (invoice.canClientSubmitPayment()) {
                var payOpen by rememberSaveable(id) { mutableStateOf(false) }
                TextButton(onClick = { payOpen = !payOpen }, modifier = Modifier.testTag("invoice_pay_toggle_$id")) {
                    Text(if (payOpen) "Hide payment" else "Pay this invoice", color = electricBlue)
                }
                if (payOpen) {
                    PaymentFields("invoice_pay_$id", busy, receipt, onReceiptPicked) { channel, reference, note ->
                        onSubmitInvoicePayment(invoice, channel, reference, note, receipt)
                    }
                }
            }
        }
    }
}

/** Channel, reference, note and an optional receipt from the device; tags start with [tag]. */
@Composable
private fun PaymentFields(
    tag: String,
    busy: Boolean,
    receipt: PendingUploadAttachment?,
    onReceiptPicked: (PendingUploadAttachment) -> Unit,
    onSubmit: (channel: String, reference: String, note: String) -> Unit,
) {
    val context = LocalContext.current
    // All three drafts are keyed by tag, so each project's installment form and each invoice's
    // form keep separate text. They are not cleared after submitting.
    var channel by rememberSaveable(tag) { mutableStateOf("") }
    var reference by rememberSaveable(tag) { mutableStateOf("") }
    var note by rememberSaveable(tag) { mutableStateOf("") }
    // GetContent returns one URI, or null when the picker is cancelled. Null leaves the current
    // receipt unchanged.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) onReceiptPicked(FileMetadataHelper.buildPendingAttachment(context, uri))
    }
    Field(channel, { channel = it }, "Payment channel (e.g. bank transfer)", "${tag}_channel")
    Field(reference, { reference = it }, "Transaction reference", "${tag}_reference")
    Field(note, { note = it }, "Note (optional)", "${tag}_note")
    OutlinedButton(onClick = { picker.launch("*/*") }, modifier = Modifier.testTag("${tag}_receipt")) {
        Text(receipt?.let { "Receipt: ${it.displayName} (${it.sizeLabel})" } ?: "Attach receipt (optional)")
    }
    // Only the text fields go to onSubmit. The caller's closure adds the receipt it already holds,
    // which can be null.
    Button(
        onClick = { onSubmit(channel, reference, note) },
        enabled = !busy,
        modifier = Modifier.testTag("${tag}_submit"),
    ) { Text("Submit payment") }
}

@Composable
private fun NewProjectForm(
    attachments: MutableList<PendingUploadAttachment>,
    busy: Boolean,
    actionState: PortalActionState,
    onSubmitProject: (String, String, String, String, String, String, String, PaymentPlanOption, List<PendingUploadAttachment>) -> Unit,
    onNavigateToServices: () -> Unit,
) {
    val context = LocalContext.current
    val services = StrangerServiceCatalog.services
    var title by rememberSaveable { mutableStateOf("") }
    // serviceId starts at the first catalog service.
    var serviceId by rememberSaveable { mutableStateOf(services.first().id) }
    // tierId starts as "", which matches no tier, so the line after next falls back to the first
    // tier.
    var tierId by rememberSaveable { mutableStateOf("") }
    var company by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    var brief by rememberSaveable { mutableStateOf("") }
    var plan by rememberSaveable { mutableStateOf(PaymentPlanOption.PARTIAL_INSTALLMENTS) }
    val service = services.firstOrNull { it.id == serviceId } ?: services.first()
    // A saved tierId from another service matches none of the new tiers. Switching services
    // therefore shows the new service's first tier until another is picked.
    val tier = service.tiers.firstOrNull { it.id == tierId } ?: service.tiers.first()
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        attachments += uris.map { FileMetadataHelper.buildPendingAttachment(context, it) }
    }
    // The reset block clears the title, company, phone, brief and attachments. It leaves the
    // service, tier and plan as chosen, ready for a follow-up project.
    val markSubmitted = rememberClearAfterSuccess(actionState) {
        title = ""
        company = ""
        phone = ""
        brief = ""
        attachments.clear()
    }
    Card(modifier = Modifier.fillMaxWidth().testTag("new_project_form")) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Start a new project", style = MaterialTheme.typography.titleMedium, color = cyberViolet)
            Field(title, { title = it }, "Project title", "new_project_title")
            Text("Service", style = MaterialTheme.typography.titleSmall)
            ChoiceList(services, service, { it.title }, { "new_project_service_${it.id}" }) { serviceId = it.id }
            Text("Package", style = MaterialTheme.typography.titleSmall)
            ChoiceList(service.tiers, tier, { it.name }, { "new_project_tier_${it.id}" }) { tierId = it.id }
            Text("Price: ${tier.priceLabel}", color = amberGold, style = MaterialTheme.typography.labelLarge)
            Field(company, { company = it }, "Company / brand", "new_project_company")
            Field(phone, { phone = it }, "Phone / WhatsApp", "new_project_phone")
            Field(brief, { brief = it }, "Project brief", "new_project_brief", minLines = 3)
            Text("Payment plan", style = MaterialTheme.typography.titleSmall)
            ChoiceList(
                PaymentPlanOption.entries, plan, { "${it.label} — ${it.scheduleSummary}" },
                { "new_project_plan_${it.name.lowercase()}" },
            ) { plan = it }
            attachments.forEach { Text("📎 ${it.displayName} (${it.sizeLabel})", style = MaterialTheme.typography.bodySmall) }
            OutlinedButton(onClick = { picker.launch("*/*") }, modifier = Modifier.testTag("new_project_attach")) {
                Text("Attach files (optional)")
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // markSubmitted runs before onSubmitProject. The attachments are passed as a
                // toList copy, so a later clear() does not change what was sent.
                Button(
                    onClick = {
                        markSubmitted()
                        onSubmitProject(
                            title, service.title, tier.name, tier.priceLabel, company, phone, brief, plan,
                            attachments.toList(),
                        )
                    },
                    enabled = !busy,
                    modifier = Modifier.testTag("new_project_submit"),
                ) { Text("Submit project") }
                OutlinedButton(onClick = onNavigateToServices, modifier = Modifier.testTag("dashboard_browse_services")) {
                    Text("Browse services")
                }
            }
        }
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.onBackground)
}

/** A "label: value" line, left out when the value is blank. */
@Composable
private fun InfoLine(label: String, value: String) {
    if (value.isBlank()) return
    Text("$label: $value", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
private fun Field(value: String, onValueChange: (String) -> Unit, label: String, tag: String, minLines: Int = 1) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        minLines = minLines,
        modifier = Modifier.fillMaxWidth().testTag(tag),
    )
}

@Composable
private fun LinkButton(label: String, url: String, tag: String) {
    val context = LocalContext.current
    // The URL is parsed as is and opened with an ACTION_VIEW intent through launchExternal.
    TextButton(
        onClick = { launchExternal(context, Intent(Intent.ACTION_VIEW, Uri.parse(url))) },
        modifier = Modifier.testTag(tag),
    ) { Text(label, color = neonCyan) }
}

@Composable
private fun <T> ChoiceList(
    options: List<T>,
    selected: T,
    label: (T) -> String,
    tag: (T) -> String,
    onSelect: (T) -> Unit,
) {
    // Selection is decided by equality with selected. The whole row is the click target, with
    // onClick = null on the RadioButton, so a tap anywhere on the row calls onSelect once.
    options.forEach { option ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .selectable(selected = option == selected, onClick = { onSelect(option) })
                .testTag(tag(option)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RadioButton(selected = option == selected, onClick = null)
            Text(label(option), style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(start = 8.dp))
        }
    }
}

@Composable
private fun reviewColor(status: DesignReviewStatus?): Color = when (status) {
    DesignReviewStatus.APPROVED -> mintEmerald
    DesignReviewStatus.REJECTED -> coralRed
    DesignReviewStatus.PENDING_REVIEW -> amberGold
    null -> MaterialTheme.colorScheme.onSurfaceVariant
}
