/*
 * Gives the admin portal its Firebase data operations: live lists of clients, projects and
 * invoices, an admin check, a forced server sync, sending a generated invoice PDF, changing
 * invoice status and saving a PDF to a location the user picks. Each list observer passes the
 * metadata of every snapshot to recordSnapshotMetadata, which merges the per-collection states
 * into one StateFlow the UI can watch. Sending an invoice runs in a fixed order: check the draft,
 * upload the PDF to Storage, read its download URL, optionally mirror it to Drive, write the
 * invoice document, then write a matching project_files document. The write methods return Result
 * and rethrow coroutine cancellation instead of wrapping it.
 */
package com.example.data.repository

import android.content.Context
import android.net.Uri
import com.example.data.firebase.FirestoreProvider
import com.example.data.firebase.OperationType
import com.example.data.firebase.SnapshotSyncMetadata
import com.example.data.firebase.handleFirestoreError
import com.example.data.model.ClientInvoice
import com.example.data.model.ClientProfile
import com.example.data.model.ClientProject
import com.example.data.model.InvoiceStatus
import com.example.data.model.PendingUploadAttachment
import com.example.data.pdf.GeneratedInvoicePdf
import com.example.data.remote.DriveSyncResult
import com.example.data.remote.GoogleDriveSyncService
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.MetadataChanges
import com.google.firebase.firestore.Source
import com.google.firebase.firestore.snapshots
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.storage
import com.google.firebase.storage.storageMetadata
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.tasks.await

/**
 * Holds the Firestore, Auth and Storage handles. appContext is only handed to the Drive mirror and
 * is null unless a caller supplies it.
 */
class AdminInvoiceRepository(
    internal val db: FirebaseFirestore,
    private val auth: FirebaseAuth = Firebase.auth,
    private val storage: FirebaseStorage = Firebase.storage,
    private val appContext: Context? = null
) {
    /**
     * Takes Firestore from FirestoreProvider and keeps the application context rather than the
     * context it was given.
     */
    constructor(context: Context) : this(FirestoreProvider.getInstance(context), appContext = context.applicationContext)

    /**
     * Latest sync state for each collection key. It is a concurrent map, so several snapshot flows
     * can write entries without extra locking.
     */
    private val collectionSyncStates = ConcurrentHashMap<String, SnapshotSyncMetadata>()
    /**
     * Backing state for the merged sync metadata. It starts as a default SnapshotSyncMetadata
     * until the first snapshot is recorded.
     */
    private val _syncMetadataFlow = MutableStateFlow(SnapshotSyncMetadata())
    val syncMetadataFlow: StateFlow<SnapshotSyncMetadata> = _syncMetadataFlow.asStateFlow()

    /**
     * Stores the state for one key, then rebuilds the total: pending if any key has pending
     * writes, and from cache only if every key is from cache. Example: invoices (pending false,
     * cache true) and admin_server_ping (false, false) give pending false and cache false, so one
     * server ping clears the overall cache flag. Keys are never removed here, so each one keeps
     * counting at its last value.
     */
    internal fun recordSnapshotMetadata(collectionKey: String, hasPendingWrites: Boolean, isFromCache: Boolean) {
        val now = System.currentTimeMillis()
        collectionSyncStates[collectionKey] = SnapshotSyncMetadata(hasPendingWrites, isFromCache, now)
        
        val allMetadata = collectionSyncStates.values.toList()
        val overallPending = allMetadata.any { it.hasPendingWrites }
        val overallCache = if (allMetadata.isEmpty()) false else allMetadata.all { it.isFromCache }
        _syncMetadataFlow.value = SnapshotSyncMetadata(overallPending, overallCache, now)
    }

    companion object {
        /**
         * Emails treated as admins without a Firestore lookup.
         */
        private val BOOTSTRAPPED_ADMIN_EMAILS = setOf(
            "owner.official@mail.example",
            "studio.official@mail.example",
            "info@studio.example",
            "owner.primary@mail.example"
        )

        /**
         * Trims and lowercases the email before the lookup, so surrounding spaces and letter case
         * are ignored. Null or blank input gives false.
         */
        fun isBootstrappedAdminEmail(email: String?): Boolean {
            val normalized = email?.trim()?.lowercase().orEmpty()
            return normalized.isNotEmpty() && normalized in BOOTSTRAPPED_ADMIN_EMAILS
        }
    }

    /**
     * Emits false when no user is signed in and a single true for a bootstrapped email. Otherwise
     * it follows whether admins/{uid} exists and emits again on every snapshot, including
     * snapshots where only the metadata changed. The user is read once, when collection starts.
     */
    fun observeIsAdmin(): Flow<Boolean> = flow {
        val user = auth.currentUser
        if (user == null) {
            emit(false)
            return@flow
        }
        if (isBootstrappedAdminEmail(user.email)) {
            emit(true)
            return@flow
        }
        val adminDoc = db.collection("admins").document(user.uid)
        emitAll(
            adminDoc.snapshots(MetadataChanges.INCLUDE).map { it.exists() }
                .catch { cause ->
                    if (cause is kotlinx.coroutines.CancellationException) throw cause
                    // Any listener error ends the flow with a final false. Cancellation is
                    // rethrown first, so collectors can still be cancelled.
                    emit(false)
                }
        )
    }

    /**
     * Throws IllegalStateException when collection starts and nobody is signed in. Otherwise it
     * streams every clients document and records the metadata under the key "clients".
     */
    fun observeAllClients(): Flow<List<ClientProfile>> = flow {
        requireAdminSession()
        emitAll(
            db.collection("clients").snapshots(MetadataChanges.INCLUDE).map { snapshot ->
                recordSnapshotMetadata("clients", snapshot.metadata.hasPendingWrites(), snapshot.metadata.isFromCache)
                // With MetadataChanges.INCLUDE, a snapshot also arrives when only the
                // pending-write or cache state changes, so the same list can be emitted more than
                // once.
                snapshot.toObjects(ClientProfile::class.java)
            }
        )
    }

    /**
     * Same pattern as observeAllClients for the projects collection, recorded under "projects".
     */
    fun observeAllProjects(): Flow<List<ClientProject>> = flow {
        requireAdminSession()
        emitAll(
            db.collection("projects").snapshots(MetadataChanges.INCLUDE).map { snapshot ->
                recordSnapshotMetadata("projects", snapshot.metadata.hasPendingWrites(), snapshot.metadata.isFromCache)
                snapshot.toObjects(ClientProject::class.java)
            }
        )
    }

    /**
     * Same pattern for the invoices collection, recorded under "invoices".
     */
    fun observeAllInvoices(): Flow<List<ClientInvoice>> = flow {
        requireAdminSession()
        emitAll(
            db.collection("invoices").snapshots(MetadataChanges.INCLUDE).map { snapshot ->
                recordSnapshotMetadata("invoices", snapshot.metadata.hasPendingWrites(), snapshot.metadata.isFromCache)
                snapshot.toObjects(ClientInvoice::class.java)
            }
        )
    }

    /**
     * Each step has its own timeout, and a timeout does not count as an error. The call can
     * therefore succeed without reaching the server, and it takes at most about 16 seconds (4 + 4
     * + 8).
     */
    suspend fun refreshAdminServerSync(): Result<Unit> {
        return try {
            val user = auth.currentUser ?: return Result.failure(IllegalStateException("Admin must be signed in."))
            withTimeoutOrNull(4000) {
                // Reloads the user's profile from Auth; a slow reload is dropped after 4 seconds.
                user.reload().await()
            }
            withTimeoutOrNull(4000) {
                // runCatching swallows failures while waiting for pending writes, so the server
                // ping below still runs.
                runCatching { db.waitForPendingWrites().await() }.getOrNull()
            }
            var pinged = false
            // A server read error, as opposed to a timeout, throws out of this block and ends in
            // Result.failure.
            withTimeoutOrNull(8000) {
                // Source.SERVER skips the local cache, so finishing this one-document read shows
                // the server was reached.
                db.collection("invoices").limit(1).get(Source.SERVER).await()
                pinged = true
            }
            // Recording a non-cache, non-pending entry clears the merged cache flag, because every
            // key must be from cache for that flag to stay true.
            if (pinged) recordSnapshotMetadata("admin_server_ping", false, false)
            Result.success(Unit)
        } catch (cancelled: kotlinx.coroutines.CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    /**
     * onProgress receives 5 before the upload, 5 to 95 during it, 98 once the URL is known, and
     * 100 after both documents are written. Returns the invoice id, the Storage URL and the Drive
     * file URL. Any failure is passed to handleFirestoreError with the last path reached.
     */
    suspend fun uploadInvoicePdfAndSendToClient(
        generatedPdf: GeneratedInvoicePdf,
        onProgress: (Int) -> Unit = {}
    ): Result<SentInvoicePdfResult> {
        // Starts as the collection path and becomes the document path once the reference is
        // chosen, so errors name the most specific path reached.
        var operationPath = "invoices"
        return try {
            val draft = generatedPdf.draft
            // Checked first, so a signed-out call fails before any validation or upload. The
            // returned email is written as sentBy and approvedBy.
            val adminEmail = requireAdminSession()
            require(draft.projectId.isNotBlank()) { "Please select a project for this invoice." }
            require(draft.clientUserId.isNotBlank()) { "Selected project is missing a client user ID." }
            require(draft.title.trim().length >= 2) { "Invoice title must be at least 2 characters." }
            require(draft.amountLabel.trim().isNotEmpty()) { "Please enter an invoice amount." }
            require(generatedPdf.file.exists() && generatedPdf.file.length() > 0L) { "Generated PDF file is missing. Please regenerate the preview." }
            
            // A non-blank existingInvoiceId updates that document. Otherwise document() creates a
            // new id locally, before any write, so the id can name the Storage file.
            val isUpdate = !draft.existingInvoiceId.isNullOrBlank()
            val invoiceRef = if (isUpdate) {
                db.collection("invoices").document(draft.existingInvoiceId)
            } else {
                db.collection("invoices").document()
            }
            operationPath = invoiceRef.path
            // Replaces every character other than letters, digits, dot, underscore and hyphen with
            // an underscore, then keeps at most 96 characters. Example: "Inv #7 (A).pdf" becomes
            // "Inv__7__A_.pdf".
            val safeStorageFileName = generatedPdf.fileName
                .replace(Regex("[^a-zA-Z0-9._\\-]"), "_")
                .take(96)
                .ifBlank { "invoice.pdf" }
            // Stored at project_files/{clientUserId}/{projectId}/invoice_{invoiceId}_{name}, so
            // sending the same invoice again with the same file name overwrites the earlier
            // object.
            val storageRef = storage.reference
                .child("project_files")
                .child(draft.clientUserId)
                .child(draft.projectId)
                .child("invoice_${invoiceRef.id}_$safeStorageFileName")
            val metadata = storageMetadata { contentType = "application/pdf" }
            onProgress(5)
            val uploadTask = storageRef.putFile(Uri.fromFile(generatedPdf.file), metadata)
            uploadTask.addOnProgressListener { snapshot ->
                val total = snapshot.totalByteCount
                // Clamped to 5–95 so the later steps keep 98 and 100. Example: 300 of 1,000 bytes
                // gives 30, and 990 gives 99, which is clamped to 95. When the total is unknown it
                // reports 45.
                val percent = if (total > 0L) ((snapshot.bytesTransferred * 100L) / total).toInt().coerceIn(5, 95) else 45
                onProgress(percent)
            }
            uploadTask.await()
            // The download URL is requested only after the upload has finished.
            val downloadUrl = storageRef.downloadUrl.await().toString()
            require(downloadUrl.startsWith("https://", ignoreCase = true)) { "Firebase Storage did not return a valid HTTPS download URL." }
            onProgress(98)

            val pdfAttachment = PendingUploadAttachment(Uri.fromFile(generatedPdf.file), generatedPdf.fileName, "application/pdf", "PDF", generatedPdf.sizeBytes, generatedPdf.sizeLabel)
            // Drive mirroring is optional. If it is not configured, times out after 10 seconds or
            // fails, the result falls back to FIREBASE_STORAGE with no Drive links, so Drive never
            // stops the invoice from being sent.
            val driveResult = if (!GoogleDriveSyncService.isDriveBridgeConfigured()) {
                DriveSyncResult(false, "FIREBASE_STORAGE")
            } else {
                withTimeoutOrNull(10_000) {
                    // A blank client email falls back to the admin email, and a blank project
                    // title to "Project".
                    runCatching { GoogleDriveSyncService.mirrorUploadedFileToDrive(appContext, draft.clientEmail.ifBlank { adminEmail }, draft.projectId, draft.projectTitle.ifBlank { "Project" }, pdfAttachment, downloadUrl, "INVOICE") }.getOrNull()
                } ?: DriveSyncResult(false, "FIREBASE_STORAGE")
            }

            // Every free-text field is trimmed and capped in length before it is written. Blank
            // client name, client email and currency get fixed defaults.
            val safeInvoiceNumber = draft.invoiceNumber.trim().take(60)
            val safeInvoiceTitle = draft.title.trim().take(160)
            val safeProjectTitle = draft.projectTitle.trim().take(120)
            val safeClientName = draft.clientName.trim().ifBlank { "Valued Client" }.take(100)
            val safeClientEmail = draft.clientEmail.trim().ifBlank { "client@studio.example" }.take(150)
            val safeAmount = draft.amountLabel.trim().take(60)
            val safeCurrency = draft.currency.trim().ifBlank { "PKR" }.take(16)
            val safeDueDate = draft.dueDate.trim().take(60)
            val safeNotes = draft.notes.trim().take(1000)
            
            // An update leaves projectId, userId, createdByRole and createdAt unchanged, so this
            // path cannot move an invoice to another project or client. Firestore update fails if
            // the document no longer exists.
            if (isUpdate) {
                val updateMap = mutableMapOf<String, Any>(
                    "invoiceNumber" to safeInvoiceNumber,
                    "projectTitle" to safeProjectTitle,
                    "clientName" to safeClientName,
                    "clientEmail" to safeClientEmail,
                    "title" to safeInvoiceTitle,
                    "paymentPlan" to draft.paymentPlan.name,
                    "installmentStage" to draft.installmentStage.name,
                    "installmentNumber" to draft.installmentStage.partNumber,
                    "totalParts" to draft.installmentStage.totalParts,
                    "amountLabel" to safeAmount,
                    "currency" to safeCurrency,
                    "status" to "SENT",
                    "dueDate" to safeDueDate,
                    "notes" to safeNotes,
                    "invoiceFileUrl" to downloadUrl,
                    "sentBy" to adminEmail,
                    "approvedBy" to adminEmail,
                    "updatedAt" to FieldValue.serverTimestamp()
                )
                // Drive links are added only when present, so an updated invoice keeps its earlier
                // links if this mirror returns none.
                if (driveResult.driveFileUrl.isNotBlank()) updateMap["driveFileUrl"] = driveResult.driveFileUrl
                if (driveResult.driveFolderUrl.isNotBlank()) updateMap["driveFolderUrl"] = driveResult.driveFolderUrl
                invoiceRef.update(updateMap).await()
            } else {
                val createMap = mutableMapOf<String, Any>(
                    "invoiceNumber" to safeInvoiceNumber,
                    "projectId" to draft.projectId,
                    "projectTitle" to safeProjectTitle,
                    "userId" to draft.clientUserId,
                    "clientName" to safeClientName,
                    "clientEmail" to safeClientEmail,
                    "title" to safeInvoiceTitle,
                    "paymentPlan" to draft.paymentPlan.name,
                    "installmentStage" to draft.installmentStage.name,
                    "installmentNumber" to draft.installmentStage.partNumber,
                    "totalParts" to draft.installmentStage.totalParts,
                    "amountLabel" to safeAmount,
                    "currency" to safeCurrency,
                    "status" to "SENT",
                    "dueDate" to safeDueDate,
                    "notes" to safeNotes,
                    "invoiceFileUrl" to downloadUrl,
                    "createdByRole" to "ADMIN",
                    "sentBy" to adminEmail,
                    "approvedBy" to adminEmail,
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
                if (driveResult.driveFileUrl.isNotBlank()) createMap["driveFileUrl"] = driveResult.driveFileUrl
                if (driveResult.driveFolderUrl.isNotBlank()) createMap["driveFolderUrl"] = driveResult.driveFolderUrl
                // set writes the whole new document, including both server timestamps.
                invoiceRef.set(createMap).await()
            }

            // The id is built from the invoice id, so sending the invoice again replaces the same
            // project_files entry instead of adding a new one.
            val fileDoc = db.collection("project_files").document("invoice_${invoiceRef.id}")
            val fileMap = mutableMapOf<String, Any>(
                "projectId" to draft.projectId,
                "projectTitle" to safeProjectTitle,
                "userId" to draft.clientUserId,
                "clientEmail" to safeClientEmail,
                "title" to "Invoice $safeInvoiceNumber — $safeInvoiceTitle".take(160),
                "fileType" to "INVOICE",
                "fileFormat" to "PDF",
                "mimeType" to "application/pdf",
                "fileSizeBytes" to generatedPdf.sizeBytes.coerceAtLeast(0L),
                "fileSizeLabel" to generatedPdf.sizeLabel.take(32),
                "fileUrl" to downloadUrl,
                "description" to "Amount: $safeAmount $safeCurrency • ${draft.installmentStage.label}".take(500),
                "sharedBy" to "Studio Admin",
                "uploadedByRole" to "ADMIN",
                "reviewStatus" to "APPROVED",
                "storageProvider" to driveResult.storageProvider,
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            )
            // Drive fields are added only when the mirror returned them; storageProvider above
            // always records which store was used.
            if (driveResult.driveFileId.isNotBlank()) fileMap["driveFileId"] = driveResult.driveFileId
            if (driveResult.driveFileUrl.isNotBlank()) fileMap["driveFileUrl"] = driveResult.driveFileUrl
            if (driveResult.driveFolderUrl.isNotBlank()) fileMap["driveFolderUrl"] = driveResult.driveFolderUrl
            // Written last, after the invoice document, so the file entry appears only once the
            // invoice write has succeeded.
            fileDoc.set(fileMap).await()
            onProgress(100)
            Result.success(SentInvoicePdfResult(invoiceId = invoiceRef.id, downloadUrl = downloadUrl, driveFileUrl = driveResult.driveFileUrl))
        } catch (cancelled: kotlinx.coroutines.CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            handleFirestoreError(error, OperationType.WRITE, operationPath)
            Result.failure(error)
        }
    }

    /**
     * Writes the new status name, the acting admin and a server timestamp; PAID also sets paidAt.
     * Moving away from PAID leaves any earlier paidAt in place.
     */
    suspend fun updateInvoiceStatus(invoiceId: String, nextStatus: InvoiceStatus): Result<Unit> {
        // Built before the try block so that failures can be reported with this path.
        val path = "invoices/$invoiceId"
        return try {
            val adminEmail = requireAdminSession()
            // The session is checked before the id, so a signed-out call fails on the session even
            // when the id is blank.
            require(invoiceId.isNotBlank()) { "Invoice ID cannot be blank." }
            val updateMap = mutableMapOf<String, Any>(
                "status" to nextStatus.name,
                "approvedBy" to adminEmail,
                "updatedAt" to FieldValue.serverTimestamp()
            )
            if (nextStatus == InvoiceStatus.PAID) {
                updateMap["paidAt"] = FieldValue.serverTimestamp()
            }
            db.collection("invoices").document(invoiceId).update(updateMap).await()
            Result.success(Unit)
        } catch (cancelled: kotlinx.coroutines.CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            handleFirestoreError(error, OperationType.UPDATE, path)
            Result.failure(error)
        }
    }

    /**
     * Runs on Dispatchers.IO, and runCatching turns any exception into a failed Result. It uses
     * only the given context and file, not the repository's Firebase handles.
     */
    suspend fun copyPdfToUri(
        context: Context,
        pdfFile: File,
        destinationUri: Uri
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching<Unit> {
            require(pdfFile.exists()) { "Invoice PDF was not found." }
            require(pdfFile.length() > 0L) { "Invoice PDF is empty." }
            // Opens the target in "w" mode. If the resolver returns no stream, error() throws and
            // the result is a failure.
            context.contentResolver.openOutputStream(destinationUri, "w")?.use { output ->
                pdfFile.inputStream().use { input ->
                    input.copyTo(output)
                }
            } ?: error("Could not open the selected save location.")
        }
    }

    /**
     * Throws IllegalStateException when nobody is signed in. Otherwise it returns the user's email
     * capped at 100 characters, or a fixed fallback when the email is missing or blank.
     */
    private fun requireAdminSession(): String {
        val user = auth.currentUser ?: throw IllegalStateException("Admin must be signed in before accessing Admin Portal.")
        return user.email?.takeIf { it.isNotBlank() }?.take(100) ?: "admin@studio.example"
    }
}
