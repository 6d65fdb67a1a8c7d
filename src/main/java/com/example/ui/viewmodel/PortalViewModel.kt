/*
 * Holds the client portal's screen state for one signed-in user and turns repository calls into
 * observable UI state. Each repository stream is collected eagerly into a StateFlow that starts at
 * Loading, becomes Success on each emission and ends in Error on failure. Along the way, a
 * per-stream tracker compares each new list with the previous one and pushes alert events into a
 * shared flow. User actions launch coroutines that move one shared action state to Submitting,
 * then to Success or Error from the repository's Result, while uploads report into a shared
 * progress state. Connectivity changes and explicit calls drive a throttled background sync, and
 * its running flag feeds the combined live-sync state.
 */
package com.example.ui.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.firebase.LiveSyncState
import com.example.data.model.ClientChatMessage
import com.example.data.model.ClientInvoice
import com.example.data.model.ClientProfile
import com.example.data.model.ClientProject
import com.example.data.model.InstallmentStage
import com.example.data.model.InvoiceStatus
import com.example.data.model.PaymentPlanOption
import com.example.data.model.PendingUploadAttachment
import com.example.data.model.ProjectFile
import com.example.data.model.ProjectFileType
import com.example.data.model.RequestStatus
import com.example.data.model.ServiceRequest
import com.example.data.model.UploadProgressState
import com.example.data.repository.PortalRepository
import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Every stream and action is bound to the currentUserId given at construction, and all coroutines
 * run in viewModelScope, so they are cancelled when the ViewModel is cleared.
 */
class PortalViewModel(
    private val repository: PortalRepository,
    private val currentUserId: String
) : ViewModel() {

    /**
     * TAG labels the Log.w calls in the stream error handlers, and the throttle is the minimum gap
     * between two non-forced auto-syncs.
     */
    private companion object {
        const val TAG = "PortalViewModel"
        const val AUTO_SYNC_THROTTLE_MILLIS = 4_000L
    }

    /**
     * Starts as true, so only a later false followed by true counts as coming back online.
     */
    private val _isOnline = MutableStateFlow(true)
    /**
     * Is true only while a refreshServerSync coroutine is running; it blocks overlapping syncs and
     * is one input of liveSyncState.
     */
    private val _isSyncRefreshing = MutableStateFlow(false)
    /**
     * Epoch milliseconds of the last sync that passed the throttle; 0 lets the first non-forced
     * call through.
     */
    private var lastAutoSyncAtMillis: Long = 0L
    /**
     * Has no replay and a buffer of 16; tryEmit drops an event when no collector is subscribed,
     * and returns false and drops it when 16 events are already waiting for a slow collector.
     */
    private val _projectAlertEvents = MutableSharedFlow<ProjectStatusAlertEvent>(extraBufferCapacity = 16)
    val projectAlertEvents: SharedFlow<ProjectStatusAlertEvent> = _projectAlertEvents.asSharedFlow()
    
    // Real-time sync state flow
    val liveSyncState: StateFlow<LiveSyncState> = combine(
        _isOnline, 
        _isSyncRefreshing, 
        repository.syncMetadataFlow
    ) { isOnline, isRefreshing, metadata ->
        liveSyncState(isOnline, isRefreshing, metadata)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, LiveSyncState())

    // Ensure client profile is synchronized on start
    init {
        // The profile sync always forces a timestamp update, whatever _isOnline holds.
        viewModelScope.launch {
            // This runs once per ViewModel instance, in parallel with the eagerly started
            // observers below.
            repository.syncClientProfileOnSignIn(forceTimestampUpdate = true)
        }
    }
    
    /**
     * Example: the state goes false then true, so wasOffline is true and a forced sync runs; a
     * true arriving while already online only stores the value.
     */
    fun updateOnlineStatus(online: Boolean) {
        // This must be read before the assignment, or the offline-to-online transition could not
        // be detected.
        val wasOffline = !_isOnline.value
        _isOnline.value = online
        if (online && wasOffline) {
            triggerAutoSync(force = true)
        }
    }

    /**
     * Example with the 4,000 ms throttle: a call at 10,000 runs, a call at 12,000 returns early,
     * and a call at 14,000 runs because 4,000 is not below the limit.
     */
    fun triggerAutoSync(force: Boolean = false) {
        val now = System.currentTimeMillis()
        // Forcing skips only the time check; the in-progress check on the next line still applies.
        if (!force && now - lastAutoSyncAtMillis < AUTO_SYNC_THROTTLE_MILLIS) return
        if (_isSyncRefreshing.value) return
        // The timestamp is taken before the launch, so a call that comes in while the coroutine is
        // starting is still throttled.
        lastAutoSyncAtMillis = now
        viewModelScope.launch {
            _isSyncRefreshing.value = true
            try {
                repository.refreshServerSync(currentUserId)
            } finally {
                // The finally block clears the flag even when the refresh throws or is cancelled;
                // otherwise every later sync would be refused.
                _isSyncRefreshing.value = false
            }
        }
    }

    /**
     * The token may be null and is passed on unchanged, together with the enabled flag, for the
     * current user.
     */
    fun syncNotificationState(fcmToken: String?, notificationsEnabled: Boolean) {
        viewModelScope.launch {
            repository.syncFcmToken(currentUserId, fcmToken, notificationsEnabled)
        }
    }

    /**
     * These trackers are declared above the state flows whose onEach calls them. Property
     * initializers run in declaration order, and the eagerly started collectors may call into the
     * trackers as soon as the flows are created.
     */
    private val lastSeenProjects = linkedMapOf<String, ProjectSnapshotSignature>()
    private val lastSeenInvoices = linkedMapOf<String, String>()
    /**
     * Each hasSeeded flag stays false until its stream's first emission. That first list only
     * records a baseline, so items that already existed at startup raise no alerts.
     */
    private var hasSeededProjects = false
    private var hasSeededInvoices = false
    private val lastSeenRequests = linkedMapOf<String, String>()
    private var hasSeededRequests = false
    private val lastSeenFiles = linkedMapOf<String, String>()
    private var hasSeededFiles = false
    /**
     * A set rather than a map, because chat alerts depend only on whether an id has been seen, not
     * on any field that can change.
     */
    private val lastSeenChatIds = linkedSetOf<String>()
    private var hasSeededChats = false

    /**
     * Compares the status, progress, milestone and latest-update signature of each project with
     * the one recorded on the previous emission, and emits an alert when it differs.
     */
    private fun detectProjectStatusChanges(projects: List<ClientProject>) {
        if (!hasSeededProjects) {
            hasSeededProjects = true
            lastSeenProjects.clear()
            // The seed records a signature for every project present in the first list and emits
            // no alert for any of them.
            projects.forEach { project ->
                lastSeenProjects[project.id] = ProjectSnapshotSignature(
                    status = project.status,
                    progressPercent = project.progressPercent,
                    currentMilestone = project.currentMilestone,
                    latestUpdate = project.latestUpdate
                )
            }
            return
        }

        val currentIds = linkedSetOf<String>()
        projects.forEach { project ->
            currentIds += project.id
            // The signature is a value, so any change in one of its four fields makes previous
            // unequal to it.
            val signature = ProjectSnapshotSignature(
                status = project.status,
                progressPercent = project.progressPercent,
                currentMilestone = project.currentMilestone,
                latestUpdate = project.latestUpdate
            )
            val previous = lastSeenProjects[project.id]
            // Example: a project first seen at 40% and next emitted at 60% has a different
            // signature, so an alert is emitted.
            val signatureChanged = previous != null && previous != signature
            // A project appearing after the seed alerts only if it has already moved past the
            // initial state. A new project with status "DISCOVERY" and 0 progress stays silent.
            val isNewProject = previous == null && (
                project.progressPercent > 0L || project.status != "DISCOVERY"
            )
            if (signatureChanged || isNewProject) {
                // Only the label and percent in the text come from resolvedStatus and
                // clampedProgress; the change check above compares the raw fields.
                val statusLabel = project.resolvedStatus().label
                val progressPct = project.clampedProgress()
                val milestone = project.currentMilestone.takeIf { it.isNotBlank() }
                val latestUpdate = project.latestUpdate.takeIf { it.isNotBlank() }
                _projectAlertEvents.tryEmit(
                    ProjectStatusAlertEvent(
                        projectId = project.id,
                        title = "${project.title} — $statusLabel",
                        message = buildString {
                            append("$progressPct% complete")
                            append(" • ")
                            // The message tail prefers the latest update, then the milestone, then
                            // a generic status sentence. Blank strings become null through takeIf,
                            // so they fall through to the next choice.
                            append(latestUpdate ?: milestone ?: "Your project status moved to $statusLabel.")
                        }
                    )
                )
            }
            // The signature is stored whether or not an alert fired, so the same state never
            // alerts twice.
            lastSeenProjects[project.id] = signature
        }
        // Projects missing from this list are forgotten. If one reappears later, it is treated as
        // new and goes through the isNewProject rule.
        lastSeenProjects.keys.retainAll(currentIds)
    }

    /**
     * Tracks the raw status string of each invoice and alerts on changes and on newly appearing
     * invoices that are SENT or APPROVED.
     */
    private fun detectInvoiceChanges(invoices: List<ClientInvoice>) {
        if (!hasSeededInvoices) {
            hasSeededInvoices = true
            lastSeenInvoices.clear()
            invoices.forEach { invoice ->
                lastSeenInvoices[invoice.id] = invoice.status
            }
            return
        }

        val currentIds = linkedSetOf<String>()
        invoices.forEach { invoice ->
            currentIds += invoice.id
            val previous = lastSeenInvoices[invoice.id]
            // The change test compares raw status strings, while the filters below use
            // resolvedStatus.
            val changed = previous != null && previous != invoice.status
            val isNewInvoice = previous == null && (
                invoice.resolvedStatus() == InvoiceStatus.SENT ||
                    invoice.resolvedStatus() == InvoiceStatus.APPROVED
            )
            // Anything that resolves to PAYMENT_SUBMITTED is suppressed, whether it changed or is
            // new; the status is still recorded below.
            if ((changed || isNewInvoice) && invoice.resolvedStatus() != InvoiceStatus.PAYMENT_SUBMITTED) {
                val label = invoice.resolvedStatus().label
                _projectAlertEvents.tryEmit(
                    ProjectStatusAlertEvent(
                        projectId = invoice.projectId,
                        title = "Invoice $label",
                        message = buildString {
                            // Example: invoice number "A12", title "Logo" and amount label "L"
                            // give "A12 • Logo (L)"; a null or blank number drops the prefix.
                            if (!invoice.invoiceNumber.isNullOrBlank()) append("${invoice.invoiceNumber} • ")
                            append("${invoice.title} (${invoice.amountLabel})")
                        }
                    )
                )
            }
            // Recording the status even for suppressed alerts means a later move away from
            // PAYMENT_SUBMITTED is compared with that status.
            lastSeenInvoices[invoice.id] = invoice.status
        }
        // Invoices absent from this emission are dropped from tracking.
        lastSeenInvoices.keys.retainAll(currentIds)
    }

    /**
     * Only status changes on requests already tracked raise alerts. A request first seen after the
     * seed is recorded silently.
     */
    internal fun detectServiceRequestChanges(requests: List<ServiceRequest>) {
        if (!hasSeededRequests) {
            hasSeededRequests = true
            lastSeenRequests.clear()
            requests.forEach { request -> lastSeenRequests[request.id] = request.status }
            return
        }
        val currentIds = linkedSetOf<String>()
        requests.forEach { request ->
            currentIds += request.id
            val previous = lastSeenRequests[request.id]
            // The change is detected on raw status strings; a change that resolves to PENDING is
            // recorded but produces no event.
            if (previous != null && previous != request.status) {
                val status = request.resolvedStatus()
                if (status != RequestStatus.PENDING) {
                    // The event's projectId is filled with the request id here.
                    _projectAlertEvents.tryEmit(
                        ProjectStatusAlertEvent(
                            projectId = request.id,
                            title = "Service Inquiry ${status.label}",
                            message = "${request.serviceCategory} (${request.packageOption}) was marked ${status.label}."
                        )
                    )
                }
            }
            // Stored for every request so the next emission compares against this status.
            lastSeenRequests[request.id] = request.status
        }
        lastSeenRequests.keys.retainAll(currentIds)
    }

    /**
     * Two cases alert. A file first seen after the seed alerts when it is not a client upload. A
     * file already tracked alerts when its review status changes and it is a client upload.
     */
    internal fun detectProjectFileChanges(files: List<ProjectFile>) {
        if (!hasSeededFiles) {
            hasSeededFiles = true
            lastSeenFiles.clear()
            files.forEach { file -> lastSeenFiles[file.id] = file.reviewStatus }
            return
        }
        val currentIds = linkedSetOf<String>()
        files.forEach { file ->
            currentIds += file.id
            val previous = lastSeenFiles[file.id]
            // A new client upload raises no alert, and a review change on a file that is not a
            // client upload raises none either.
            val isNewAdminFile = previous == null && !file.isClientUpload()
            val reviewChanged = previous != null && previous != file.reviewStatus && file.isClientUpload()
            // The else-if makes the cases exclusive; the first needs previous to be null and the
            // second needs it to be set, so both can never be true at once.
            if (isNewAdminFile) {
                _projectAlertEvents.tryEmit(
                    ProjectStatusAlertEvent(
                        projectId = file.projectId,
                        title = "New ${file.resolvedType().label} Shared",
                        message = "${file.title}${if (file.projectTitle.isNotBlank()) " for ${file.projectTitle}" else ""} is ready in Project Files."
                    )
                )
            } else if (reviewChanged) {
                // The title label comes from resolvedReviewStatus, while the change itself was
                // detected on the raw reviewStatus value.
                val label = file.resolvedReviewStatus().label
                _projectAlertEvents.tryEmit(
                    ProjectStatusAlertEvent(
                        projectId = file.projectId,
                        title = "Uploaded File $label",
                        message = "${file.title} review status updated to $label."
                    )
                )
            }
            // Review status is stored for both kinds of file, so each change is compared only with
            // the last emission.
            lastSeenFiles[file.id] = file.reviewStatus
        }
        // Files no longer present are forgotten, so a file that returns counts as newly seen.
        lastSeenFiles.keys.retainAll(currentIds)
    }

    /**
     * Alerts once for each admin message whose id was not seen before; ids are added and never
     * removed here.
     */
    internal fun detectChatMessageChanges(messages: List<ClientChatMessage>) {
        if (!hasSeededChats) {
            hasSeededChats = true
            lastSeenChatIds.clear()
            messages.forEach { message -> lastSeenChatIds.add(message.id) }
            return
        }
        // Unlike the other trackers there is no retainAll, so a message that leaves the list and
        // returns does not alert again.
        messages.forEach { message ->
            if (message.id !in lastSeenChatIds && message.isFromAdmin) {
                // A blank sender name falls back to the fixed team name; a blank project title
                // adds no suffix.
                val senderName = message.senderName.ifBlank { "Bluefield Digital Team" }
                val projectInfo = if (message.projectTitle.isNotBlank()) " (${message.projectTitle})" else ""
                // When the message has no projectId, the message id is used as the event's
                // projectId so that the field is never blank.
                _projectAlertEvents.tryEmit(
                    ProjectStatusAlertEvent(
                        projectId = message.projectId.ifBlank { message.id },
                        title = "New Message from $senderName$projectInfo",
                        message = message.message
                    )
                )
            }
            // Every message id is recorded, client messages included, so the seen set covers the
            // whole list.
            lastSeenChatIds.add(message.id)
        }
    }

    // Cancellation is rethrown unless it wraps a Firestore failure.
    val profileState: StateFlow<UiState<ClientProfile?>> = repository.observeClientProfile(currentUserId)
        .map<ClientProfile?, UiState<ClientProfile?>> { UiState.Success(it) }
        .catch { error ->
            val firestoreError = unwrapFirestoreException(error)
            // The Firestore check runs before the cancellation check, so a cancellation that wraps
            // a Firestore failure is shown as an error state.
            if (firestoreError == null && error is CancellationException) throw error
            // The message shown comes from the Firestore cause when one exists; otherwise it comes
            // from the error itself.
            val rootError = firestoreError ?: error
            Log.w(TAG, "Error observing client profile", rootError)
            // After catch emits, the upstream has ended, so the StateFlow stays on this Error and
            // does not resubscribe.
            emit(UiState.Error(rootError.localizedMessage ?: "Failed to load client profile"))
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, UiState.Loading)

    /**
     * The onEach tracker runs before map, so alert events for an emission are sent before the
     * matching Success state is published. The upstream catch also turns a failure thrown inside
     * the tracker into an Error state.
     */
    val projectsState: StateFlow<UiState<List<ClientProject>>> = repository.observeProjects(currentUserId)
        .onEach { detectProjectStatusChanges(it) }
        .map<List<ClientProject>, UiState<List<ClientProject>>> { UiState.Success(it) }
        .catch { error ->
            val firestoreError = unwrapFirestoreException(error)
            // This follows the same unwrap-then-rethrow rule as the profile stream.
            if (firestoreError == null && error is CancellationException) throw error
            val rootError = firestoreError ?: error
            Log.w(TAG, "Error observing projects", rootError)
            emit(UiState.Error(rootError.localizedMessage ?: "Failed to load projects"))
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, UiState.Loading)

    /**
     * This service-request stream follows the same pattern: tracker, then Success, then a single
     * final Error on failure.
     */
    val serviceRequestsState: StateFlow<UiState<List<ServiceRequest>>> = repository.observeServiceRequests(currentUserId)
        .onEach { detectServiceRequestChanges(it) }
        .map<List<ServiceRequest>, UiState<List<ServiceRequest>>> { UiState.Success(it) }
        .catch { error ->
            val firestoreError = unwrapFirestoreException(error)
            // Plain cancellation is rethrown so that scope teardown is not reported as a load
            // error.
            if (firestoreError == null && error is CancellationException) throw error
            val rootError = firestoreError ?: error
            Log.w(TAG, "Error observing service requests", rootError)
            emit(UiState.Error(rootError.localizedMessage ?: "Failed to load service requests"))
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, UiState.Loading)

    /**
     * The project files stream feeds detectProjectFileChanges before the list is exposed.
     */
    val projectFilesState: StateFlow<UiState<List<ProjectFile>>> = repository.observeProjectFiles(currentUserId)
        .onEach { detectProjectFileChanges(it) }
        .map<List<ProjectFile>, UiState<List<ProjectFile>>> { UiState.Success(it) }
        .catch { error ->
            val firestoreError = unwrapFirestoreException(error)
            // A Firestore failure found anywhere in the cause chain takes precedence over the
            // outer error.
            if (firestoreError == null && error is CancellationException) throw error
            val rootError = firestoreError ?: error
            Log.w(TAG, "Error observing project files", rootError)
            emit(UiState.Error(rootError.localizedMessage ?: "Failed to load project files"))
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, UiState.Loading)

    /**
     * The invoice stream feeds detectInvoiceChanges before the list is exposed as Success.
     */
    val invoicesState: StateFlow<UiState<List<ClientInvoice>>> = repository.observeInvoices(currentUserId)
        .onEach { detectInvoiceChanges(it) }
        .map<List<ClientInvoice>, UiState<List<ClientInvoice>>> { UiState.Success(it) }
        .catch { error ->
            val firestoreError = unwrapFirestoreException(error)
            // Any other exception becomes an Error with its localized message or the fixed
            // fallback.
            if (firestoreError == null && error is CancellationException) throw error
            val rootError = firestoreError ?: error
            Log.w(TAG, "Error observing invoices", rootError)
            emit(UiState.Error(rootError.localizedMessage ?: "Failed to load invoices"))
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, UiState.Loading)

    /**
     * The chat stream feeds detectChatMessageChanges, and unreadAdminChatCount below derives from
     * it.
     */
    val chatMessagesState: StateFlow<UiState<List<ClientChatMessage>>> = repository.observeClientChats(currentUserId)
        .onEach { detectChatMessageChanges(it) }
        .map<List<ClientChatMessage>, UiState<List<ClientChatMessage>>> { UiState.Success(it) }
        .catch { error ->
            val firestoreError = unwrapFirestoreException(error)
            // As in the other streams, the error is logged and then turned into one terminal Error
            // state.
            if (firestoreError == null && error is CancellationException) throw error
            val rootError = firestoreError ?: error
            Log.w(TAG, "Error observing client chats", rootError)
            emit(UiState.Error(rootError.localizedMessage ?: "Failed to load chat messages"))
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, UiState.Loading)

    /**
     * This must be declared after chatMessagesState, because it reads that property during
     * initialization.
     */
    val unreadAdminChatCount: StateFlow<Int> = chatMessagesState
        .map { state ->
            val messages = (state as? UiState.Success)?.data.orEmpty()
            // Only the isUnreadByClient flag counts; the sender is not checked here.
            messages.count { message -> message.isUnreadByClient }
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    /**
     * A single action state is shared by every user action. A new action overwrites the result of
     * an earlier one, and clearActionState is how the UI returns it to Idle.
     */
    private val _actionState = MutableStateFlow<PortalActionState>(PortalActionState.Idle)
    val actionState: StateFlow<PortalActionState> = _actionState.asStateFlow()

    /**
     * Every upload path writes progress here, and nothing in this class resets it after an upload
     * ends.
     */
    private val _uploadProgressState = MutableStateFlow(UploadProgressState())
    val uploadProgressState: StateFlow<UploadProgressState> = _uploadProgressState.asStateFlow()

    fun clearActionState() {
        _actionState.value = PortalActionState.Idle
    }

    /**
     * Creates the project and request first, then uploads attachments against the new project id,
     * and in every case ends with an action state that carries a dispatch receipt.
     */
    fun submitNewProject(
        clientName: String,
        clientEmail: String,
        companyName: String,
        phone: String,
        projectTitle: String,
        serviceCategory: String,
        packageOption: String,
        packagePriceLabel: String,
        projectBrief: String,
        paymentPlan: PaymentPlanOption = PaymentPlanOption.PARTIAL_INSTALLMENTS,
        attachments: List<PendingUploadAttachment> = emptyList()
    ) {
        // The state is set to Submitting inside the coroutine, so no repository work starts before
        // the UI sees it.
        viewModelScope.launch {
            _actionState.value = PortalActionState.Submitting
            // Attachments are not passed here; they are uploaded only after the project id is
            // known.
            val submitResult = repository.submitNewProject(
                clientName = clientName,
                clientEmail = clientEmail,
                companyName = companyName,
                phone = phone,
                projectTitle = projectTitle,
                serviceCategory = serviceCategory,
                packageOption = packageOption,
                packagePriceLabel = packagePriceLabel,
                projectBrief = projectBrief,
                paymentPlan = paymentPlan
            )
            // The success value is destructured into project id and request id, in that order.
            submitResult.fold(
                onSuccess = { createdIds ->
                    val (projectId, requestId) = createdIds
                    var attachmentMessage = ""
                    var attachmentErrorMessage: String? = null

                    if (attachments.isNotEmpty()) {
                        // Upload runs only when attachments exist, and a failure here does not
                        // undo the created project.
                        val uploadResult = repository.uploadProjectFiles(
                            projectId = projectId,
                            projectTitle = projectTitle,
                            attachments = attachments,
                            fileType = ProjectFileType.DOCUMENT,
                            description = "Uploaded during project submission",
                            onProgress = { progress ->
                                _uploadProgressState.value = progress
                            }
                        )
                        // Example: 3 files uploaded give " (3 files uploaded)", and 1 gives " (1
                        // file uploaded)".
                        uploadResult.fold(
                            onSuccess = { count ->
                                val plural = if (count == 1) "" else "s"
                                attachmentMessage = " ($count file$plural uploaded)"
                            },
                            onFailure = { error ->
                                attachmentErrorMessage = error.localizedMessage
                                    ?: "Project created, but file upload failed. You can retry from Project Files."
                            }
                        )
                    }

                    val referenceLabel = "$projectId / $requestId"
                    val receipt = buildDispatchReceipt(
                        referenceId = referenceLabel,
                        clientName = clientName,
                        clientEmail = clientEmail,
                        companyName = companyName,
                        phone = phone,
                        projectTitle = projectTitle,
                        serviceCategory = serviceCategory,
                        packageOption = packageOption,
                        packagePriceLabel = packagePriceLabel,
                        paymentPlan = paymentPlan,
                        projectBrief = projectBrief
                    )
                    if (attachmentErrorMessage != null) {
                        // Both Success branches carry a receipt whose reference is "projectId /
                        // requestId", e.g. "p1 / r9".
                        _actionState.value = PortalActionState.Success(
                            message = "Project submitted to Admin Portal, but file upload needs attention: ${attachmentErrorMessage}",
                            dispatchReceipt = receipt
                        )
                    } else {
                        // The success message includes the upload count suffix, which is empty
                        // when nothing was attached, and the payment plan label.
                        _actionState.value = PortalActionState.Success(
                            message = "Project submitted to Bluefield Digital Admin Portal$attachmentMessage with ${paymentPlan.label}.",
                            dispatchReceipt = receipt
                        )
                    }
                },
                onFailure = { throwable ->
                    val receipt = buildDispatchReceipt(
                        referenceId = "Direct-Client-Submission",
                        clientName = clientName,
                        clientEmail = clientEmail,
                        companyName = companyName,
                        phone = phone,
                        projectTitle = projectTitle,
                        serviceCategory = serviceCategory,
                        packageOption = packageOption,
                        packagePriceLabel = packagePriceLabel,
                        paymentPlan = paymentPlan,
                        projectBrief = projectBrief
                    )
                    _actionState.value = PortalActionState.Error(
                        message = throwable.localizedMessage ?: "Cloud sync unavailable — send directly via Email or WhatsApp below.",
                        fallbackDispatch = receipt
                    )
                }
            )
        }
    }

    /**
     * Sends payment details and an optional receipt for an invoice that already exists, and
     * reports upload progress through the shared progress state.
     */
    fun submitPaymentForExistingInvoice(
        invoice: ClientInvoice,
        paymentChannel: String,
        paymentReference: String,
        paymentNote: String,
        receiptAttachment: PendingUploadAttachment?
    ) {
        // Only the invoice title is added to the success message; the repository's result value is
        // ignored.
        viewModelScope.launch {
            _actionState.value = PortalActionState.Submitting
            repository.submitPaymentForExistingInvoice(
                invoice = invoice,
                paymentChannel = paymentChannel,
                paymentReference = paymentReference,
                paymentNote = paymentNote,
                receiptAttachment = receiptAttachment,
                onProgress = { progress ->
                    _uploadProgressState.value = progress
                }
            ).fold(
                onSuccess = {
                    _actionState.value = PortalActionState.Success(
                        "Payment receipt sent to Admin Portal for approval (${invoice.title})."
                    )
                },
                onFailure = { throwable ->
                    _actionState.value = PortalActionState.Error(
                        throwable.localizedMessage ?: "Could not submit payment receipt."
                    )
                }
            )
        }
    }

    /**
     * Asks the repository to create a new payment invoice for one installment stage of a project,
     * with an optional receipt upload.
     */
    fun createClientPaymentInvoice(
        project: ClientProject,
        stage: InstallmentStage,
        amountLabel: String,
        paymentChannel: String,
        paymentReference: String,
        paymentNote: String,
        receiptAttachment: PendingUploadAttachment?
    ) {
        // Like the other actions, it moves from Submitting to exactly one of Success or Error.
        viewModelScope.launch {
            _actionState.value = PortalActionState.Submitting
            repository.createClientPaymentInvoice(
                project = project,
                stage = stage,
                amountLabel = amountLabel,
                paymentChannel = paymentChannel,
                paymentReference = paymentReference,
                paymentNote = paymentNote,
                receiptAttachment = receiptAttachment,
                onProgress = { progress ->
                    _uploadProgressState.value = progress
                }
            ).fold(
                onSuccess = { 
                    _actionState.value = PortalActionState.Success(
                        "Payment invoice sent to Bluefield Digital Admin Portal for review & approval."
                    )
                },
                onFailure = { throwable ->
                    _actionState.value = PortalActionState.Error(
                        throwable.localizedMessage ?: "Could not send payment invoice."
                    )
                }
            )
        }
    }

    /**
     * Uploads files to an existing project and reports the file count it gets back.
     */
    fun uploadProjectFiles(
        projectId: String,
        projectTitle: String,
        attachments: List<PendingUploadAttachment>,
        fileType: ProjectFileType = ProjectFileType.DOCUMENT,
        description: String = ""
    ) {
        // An empty list returns before any state changes, so the action state stays as it was and
        // no Submitting is shown.
        if (attachments.isEmpty()) return
        viewModelScope.launch {
            _actionState.value = PortalActionState.Submitting
            repository.uploadProjectFiles(
                projectId = projectId,
                projectTitle = projectTitle,
                attachments = attachments,
                fileType = fileType,
                description = description,
                onProgress = { progress ->
                    _uploadProgressState.value = progress
                }
            ).fold(
                onSuccess = { count ->
                    _actionState.value = PortalActionState.Success(
                        "Uploaded $count file${if (count == 1) "" else "s"} to $projectTitle."
                    )
                },
                onFailure = { throwable ->
                    _actionState.value = PortalActionState.Error(
                        throwable.localizedMessage
                            ?: "File upload failed. Check Firebase Storage configuration and try again."
                    )
                }
            )
        }
    }

    /**
     * The success message depends only on the approved flag; the note goes to the repository.
     */
    fun reviewDesignFile(fileId: String, approved: Boolean, note: String) {
        viewModelScope.launch {
            _actionState.value = PortalActionState.Submitting
            repository.reviewDesignFile(fileId, approved, note).fold(
                onSuccess = {
                    val msg = if (approved) "Design accepted and synced to team." else "Design rejected with revision notes."
                    _actionState.value = PortalActionState.Success(msg)
                },
                onFailure = { throwable ->
                    _actionState.value = PortalActionState.Error(
                        throwable.localizedMessage ?: "Could not submit design review."
                    )
                }
            )
        }
    }

    /**
     * This reviews the design stage of a whole project rather than a single file, with the same
     * approved-or-revision message choice.
     */
    fun reviewProjectDesignStage(projectId: String, approved: Boolean, note: String) {
        viewModelScope.launch {
            _actionState.value = PortalActionState.Submitting
            repository.reviewProjectDesignStage(projectId, approved, note).fold(
                onSuccess = {
                    val msg = if (approved) "Project design accepted!" else "Design revision requested from Bluefield Digital team."
                    _actionState.value = PortalActionState.Success(msg)
                },
                onFailure = { throwable ->
                    _actionState.value = PortalActionState.Error(
                        throwable.localizedMessage ?: "Could not update design status."
                    )
                }
            )
        }
    }

    /**
     * Both the record id and the stored file URL are passed, so the repository receives what it
     * needs to remove both.
     */
    fun deleteUploadedFile(fileId: String, fileUrl: String) {
        viewModelScope.launch {
            _actionState.value = PortalActionState.Submitting
            repository.deleteClientUploadedFile(fileId, fileUrl).fold(
                onSuccess = {
                    _actionState.value = PortalActionState.Success("Uploaded file removed.")
                },
                onFailure = { throwable ->
                    _actionState.value = PortalActionState.Error(
                        throwable.localizedMessage ?: "Could not delete file."
                    )
                }
            )
        }
    }

    /**
     * This sends free-text feedback for a project and reports the result through the shared action
     * state.
     */
    fun submitProjectFeedback(projectId: String, feedback: String) {
        viewModelScope.launch {
            _actionState.value = PortalActionState.Submitting
            repository.submitProjectFeedback(projectId, feedback).fold(
                onSuccess = {
                    _actionState.value = PortalActionState.Success("Feedback synced to Bluefield Digital team.")
                },
                onFailure = { throwable ->
                    _actionState.value = PortalActionState.Error(
                        throwable.localizedMessage ?: "Could not send feedback."
                    )
                }
            )
        }
    }

    /**
     * This updates the current user's company and phone, not a user passed in by the caller.
     */
    fun updateContactInfo(companyName: String, phone: String) {
        viewModelScope.launch {
            _actionState.value = PortalActionState.Submitting
            repository.updateClientContactInfo(currentUserId, companyName, phone).fold(
                onSuccess = {
                    _actionState.value = PortalActionState.Success("Client contact details updated.")
                },
                onFailure = { throwable ->
                    _actionState.value = PortalActionState.Error(
                        throwable.localizedMessage ?: "Could not update profile."
                    )
                }
            )
        }
    }

    /**
     * Unlike the other actions, it never sets Submitting or Success; only a failure changes the
     * action state.
     */
    fun sendChatMessage(
        clientName: String,
        clientEmail: String,
        projectId: String,
        projectTitle: String,
        message: String
    ) {
        viewModelScope.launch {
            repository.sendClientChatMessage(
                clientName = clientName,
                clientEmail = clientEmail,
                projectId = projectId,
                projectTitle = projectTitle,
                message = message
            ).onFailure { throwable ->
                _actionState.value = PortalActionState.Error(
                    throwable.localizedMessage ?: "Could not send message. Please try again."
                )
            }
        }
    }

    /**
     * This returns without launching when no message is unread; otherwise the whole list, read and
     * unread, is passed to the repository.
     */
    fun markAdminChatsAsRead(messages: List<ClientChatMessage>) {
        if (messages.none { it.isUnreadByClient }) return
        viewModelScope.launch {
            repository.markAdminMessagesAsRead(messages)
        }
    }

    /**
     * Builds the email subject, the email body and a chat-formatted message from the form fields,
     * for use when the submission succeeds or as a manual fallback when it fails.
     */
    private fun buildDispatchReceipt(
        referenceId: String,
        clientName: String,
        clientEmail: String,
        companyName: String,
        phone: String,
        projectTitle: String,
        serviceCategory: String,
        packageOption: String,
        packagePriceLabel: String,
        paymentPlan: PaymentPlanOption,
        projectBrief: String
    ): ProjectDispatchReceipt {
        // Example: title "Shop", service "Web" and client "C" give "New Client Project: Shop (Web)
        // — C".
        val subject = "New Client Project: $projectTitle ($serviceCategory) — $clientName"
        val body = buildString {
            appendLine("Hello Bluefield Digital Team,")
            appendLine()
            appendLine("New Client Project submitted from Bluefield Client Portal:")
            appendLine("Reference ID: $referenceId")
            appendLine("Project Title: $projectTitle")
            appendLine("Client Name: $clientName")
            appendLine("Client Email: $clientEmail")
            // The company line is left out when the company name is blank; the phone line is
            // always written, even when it is empty.
            if (companyName.isNotBlank()) appendLine("Company / Brand: $companyName")
            appendLine("Phone / WhatsApp: $phone")
            appendLine("Service: $serviceCategory")
            appendLine("Package: $packageOption ($packagePriceLabel)")
            appendLine("Payment Method: ${paymentPlan.label} (${paymentPlan.scheduleSummary})")
            appendLine()
            appendLine("Project Brief:")
            // The brief is trimmed in both texts, and the email body ends with a newline because
            // it uses appendLine.
            appendLine(projectBrief.trim())
        }
        val whatsappMessage = buildString {
            // The asterisks around the heading are chat-app bold markup.
            appendLine("*New Client Project — Bluefield Client Portal*")
            appendLine("Project: $projectTitle")
            appendLine("Client: $clientName ($clientEmail)")
            if (companyName.isNotBlank()) appendLine("Brand: $companyName")
            appendLine("Phone: $phone")
            appendLine("Service: $serviceCategory — $packageOption ($packagePriceLabel)")
            appendLine("Payment Plan: ${paymentPlan.label}")
            // The last line uses append, so the chat text has no trailing newline.
            append("Brief: ${projectBrief.trim()}")
        }
        return ProjectDispatchReceipt(
            subject = subject,
            body = body,
            whatsappMessage = whatsappMessage
        )
    }

    // Walks the cause chain for the first Firestore failure.
    private fun unwrapFirestoreException(error: Throwable): FirebaseFirestoreException? =
        generateSequence(error) { it.cause }
            .filterIsInstance<FirebaseFirestoreException>()
            .firstOrNull()
}
