/*
 * Backs the admin portal screen by turning repository streams for clients, projects, invoices and
 * sync metadata into StateFlows that start collecting as soon as the view model is built.
 * Connectivity and a throttled manual refresh feed the live-sync signal alongside the repository
 * metadata. Invoice PDFs move through one preview state: generate, then either save to a device
 * Uri or upload and send to the client. Each of these actions, and invoice status changes, reports
 * its outcome through a shared action state that the screen clears after showing it.
 */
package com.example.ui.admin

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.firebase.LiveSyncState
import com.example.data.model.ClientInvoice
import com.example.data.model.ClientProfile
import com.example.data.model.ClientProject
import com.example.data.model.InvoiceStatus
import com.example.data.pdf.GeneratedInvoicePdf
import com.example.data.pdf.InvoicePdfDraft
import com.example.data.pdf.InvoicePdfGenerator
import com.example.data.repository.AdminInvoiceRepository
import com.example.ui.viewmodel.PortalActionState
import com.example.ui.viewmodel.UiState
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class AdminPortalViewModel(
    private val repository: AdminInvoiceRepository
) : ViewModel() {

    private companion object {
        const val TAG = "AdminPortalViewModel"
        /**
         * Minimum gap between unforced auto-syncs, in milliseconds.
         */
        const val AUTO_SYNC_THROTTLE_MILLIS = 4_000L
    }

    /**
     * Starts as true, so a first report of online does not count as coming back online and
     * triggers no sync.
     */
    private val _isOnline = MutableStateFlow(true)
    /**
     * True while a refresh coroutine runs; it is also the guard that stops a second refresh from
     * starting.
     */
    private val _isSyncRefreshing = MutableStateFlow(false)
    /**
     * Starting at zero means the first unforced call always passes the throttle check.
     */
    private var lastAutoSyncAtMillis: Long = 0L

    /** Live-sync signal combining connectivity, manual refresh and snapshot metadata. */
    val liveSyncState: StateFlow<LiveSyncState> = combine(
        _isOnline,
        _isSyncRefreshing,
        repository.syncMetadataFlow
    ) { online, isRefreshing, meta ->
        LiveSyncState(
            isOnline = online,
            isSyncing = isRefreshing || meta.hasPendingWrites,
            hasPendingWrites = meta.hasPendingWrites,
            isFromCache = meta.isFromCache,
            lastSyncedAtMillis = meta.lastUpdatedAtMillis
        )
    }.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        LiveSyncState()
    )

    /**
     * If the repository stream fails, the state becomes Error and the stream ends, so it stays at
     * Error for the rest of this view model's life. Rethrowing cancellation keeps a cancelled
     * scope from being shown as a load error.
     */
    val clientsState: StateFlow<UiState<List<ClientProfile>>> = repository.observeAllClients()
        .map<List<ClientProfile>, UiState<List<ClientProfile>>> { list -> UiState.Success(list) }
        .catch { error ->
            if (error is CancellationException) throw error
            Log.w(TAG, "Failed to load admin clients", error)
            emit(UiState.Error(error.localizedMessage ?: "Unable to load client accounts."))
        }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.Eagerly,
            initialValue = UiState.Loading
        )

    /**
     * Same shape as the clients stream: Loading until the first list arrives, then Success per
     * emission, or a final Error on failure.
     */
    val projectsState: StateFlow<UiState<List<ClientProject>>> = repository.observeAllProjects()
        .map<List<ClientProject>, UiState<List<ClientProject>>> { list -> UiState.Success(list) }
        .catch { error ->
            if (error is CancellationException) throw error
            Log.w(TAG, "Failed to load admin projects", error)
            emit(UiState.Error(error.localizedMessage ?: "Unable to load client projects."))
        }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.Eagerly,
            initialValue = UiState.Loading
        )

    /**
     * Same shape as the clients stream, for every invoice the repository exposes.
     */
    val invoicesState: StateFlow<UiState<List<ClientInvoice>>> = repository.observeAllInvoices()
        .map<List<ClientInvoice>, UiState<List<ClientInvoice>>> { list -> UiState.Success(list) }
        .catch { error ->
            if (error is CancellationException) throw error
            Log.w(TAG, "Failed to load admin invoices", error)
            emit(UiState.Error(error.localizedMessage ?: "Unable to load invoices."))
        }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.Eagerly,
            initialValue = UiState.Loading
        )

    /**
     * Moves from Hidden to Generating to Ready or Failed. The download and send actions only act
     * while it is Ready.
     */
    private val _pdfPreviewState = MutableStateFlow<AdminPdfPreviewState>(AdminPdfPreviewState.Hidden)
    val pdfPreviewState: StateFlow<AdminPdfPreviewState> = _pdfPreviewState.asStateFlow()

    /**
     * A single slot shared by every action, so a newer action's result replaces an older one's.
     */
    private val _actionState = MutableStateFlow<PortalActionState>(PortalActionState.Idle)
    val actionState: StateFlow<PortalActionState> = _actionState.asStateFlow()

    fun updateOnlineStatus(online: Boolean) {
        // Read before the write, so only an offline-to-online change forces a sync; repeated
        // online reports do nothing.
        val wasOffline = !_isOnline.value
        _isOnline.value = online
        if (online && wasOffline) triggerAutoSync(force = true)
    }

    /** Pull latest server snapshots for every admin stream. */
    fun triggerAutoSync(force: Boolean = false) {
        val now = System.currentTimeMillis()
        // Example: a last sync at 10_000 and a call at 12_500 gives 2_500, which is below 4_000,
        // so the call returns. A forced call skips this check but not the next one.
        if (!force && (now - lastAutoSyncAtMillis) < AUTO_SYNC_THROTTLE_MILLIS) return
        // The timestamp is not updated here, so a call skipped while a refresh is in flight does
        // not push back the next throttle window.
        if (_isSyncRefreshing.value) return
        // Stamped before launching, so calls arriving before the coroutine sets the flag are still
        // throttled.
        lastAutoSyncAtMillis = now

        viewModelScope.launch {
            _isSyncRefreshing.value = true
            try {
                repository.refreshAdminServerSync()
            } finally {
                // Runs even if the refresh throws or the coroutine is cancelled, so the syncing
                // flag cannot stay set.
                _isSyncRefreshing.value = false
            }
        }
    }

    fun generateAndPreviewPdf(context: Context, draft: InvoicePdfDraft) {
        viewModelScope.launch {
            // Clears any earlier action result so an old message is not shown over the new
            // preview.
            _actionState.value = PortalActionState.Idle
            _pdfPreviewState.value = AdminPdfPreviewState.Generating

            // Only the application context is passed on, so the coroutine holds no reference to
            // the caller's screen.
            val appContext = context.applicationContext
            val pdfResult = InvoicePdfGenerator.generatePdf(appContext, draft)
            pdfResult.fold(
                onSuccess = { generated ->
                    val pages = InvoicePdfGenerator.renderPreviewPages(generated.file)
                    _pdfPreviewState.value = AdminPdfPreviewState.Ready(generated, pages)
                },
                onFailure = { error ->
                    _pdfPreviewState.value = AdminPdfPreviewState.Failed(
                        error.localizedMessage ?: "Unable to generate invoice PDF."
                    )
                }
            )
        }
    }

    fun downloadPdfToUri(context: Context, pdfFile: File, targetUri: Uri) {
        viewModelScope.launch {
            // Captured before the copy suspends; the result is written onto this snapshot, not
            // onto the state at completion time.
            val ready = _pdfPreviewState.value as? AdminPdfPreviewState.Ready ?: return@launch
            // A failed save only sets the preview's error message; the shared action state is left
            // unchanged.
            val saveResult = repository.copyPdfToUri(context.applicationContext, pdfFile, targetUri)
            saveResult.fold(
                onSuccess = {
                    _pdfPreviewState.value = ready.copy(downloadedLocally = true, errorMessage = null)
                    _actionState.value = PortalActionState.Success("Invoice PDF saved to device.")
                },
                onFailure = { error ->
                    _pdfPreviewState.value = ready.copy(
                        errorMessage = error.localizedMessage ?: "Unable to save PDF file."
                    )
                }
            )
        }
    }

    fun sendGeneratedPdfToClient(generatedPdf: GeneratedInvoicePdf) {
        viewModelScope.launch {
            // Does nothing unless a preview is Ready, for example after the preview was dismissed.
            val ready = _pdfPreviewState.value as? AdminPdfPreviewState.Ready ?: return@launch
            // Shows 5 percent at once so the bar moves before the repository's first progress
            // callback.
            _pdfPreviewState.value = ready.copy(isSendingToClient = true, uploadProgressPercent = 5, errorMessage = null)
            _actionState.value = PortalActionState.Submitting

            val result = repository.uploadInvoicePdfAndSendToClient(generatedPdf) { progress ->
                val current = _pdfPreviewState.value
                // Each callback re-reads the state, so progress arriving after the preview is
                // dismissed is dropped instead of bringing the preview back.
                if (current is AdminPdfPreviewState.Ready) {
                    _pdfPreviewState.value = current.copy(uploadProgressPercent = progress)
                }
            }

            result.fold(
                onSuccess = { sent ->
                    val current = _pdfPreviewState.value
                    if (current is AdminPdfPreviewState.Ready) {
                        // Forces the bar to 100 and keeps the returned download URL on the
                        // preview.
                        _pdfPreviewState.value = current.copy(
                            isSendingToClient = false,
                            uploadProgressPercent = 100,
                            sentDownloadUrl = sent.downloadUrl,
                            errorMessage = null
                        )
                    }
                    _actionState.value = PortalActionState.Success(
                        "Invoice #${generatedPdf.draft.invoiceNumber} PDF uploaded to Firebase Storage and sent to ${generatedPdf.draft.clientName}."
                    )
                },
                onFailure = { error ->
                    val message = error.localizedMessage ?: "Failed to upload PDF to Firebase Storage."
                    val current = _pdfPreviewState.value
                    if (current is AdminPdfPreviewState.Ready) {
                        // Keeps the last reported progress and stores the message both on the
                        // preview and in the action state.
                        _pdfPreviewState.value = current.copy(
                            isSendingToClient = false,
                            errorMessage = message
                        )
                    }
                    _actionState.value = PortalActionState.Error(message)
                }
            )
        }
    }

    fun updateInvoiceStatus(invoiceId: String, nextStatus: InvoiceStatus) {
        viewModelScope.launch {
            // Set before the suspend call so the screen can show that the update is in progress.
            _actionState.value = PortalActionState.Submitting
            val result = repository.updateInvoiceStatus(invoiceId, nextStatus)
            _actionState.value = result.fold(
                onSuccess = {
                    PortalActionState.Success("Invoice marked as ${nextStatus.label}.")
                },
                onFailure = { error ->
                    PortalActionState.Error(error.localizedMessage ?: "Failed to update invoice status.")
                }
            )
        }
    }

    fun dismissPdfPreview() {
        // Drops the Ready state, which also makes any later download or send call, and any
        // remaining upload progress, do nothing.
        _pdfPreviewState.value = AdminPdfPreviewState.Hidden
    }

    fun clearActionState() {
        // Called by the screen once it has shown a result, so the same message is not shown again.
        _actionState.value = PortalActionState.Idle
    }
}
