/*
 * Backs a client portal on Firestore, Firebase Auth and Firebase Storage, and can also mirror
 * plain-text records and uploaded files to Google Drive through GoogleDriveSyncService. The read
 * side is a set of cold flows, one per collection, each wrapping a snapshot listener scoped to the
 * signed-in user; most of them pass each snapshot's cache and pending-write flags to
 * recordSnapshotMetadata, which merges them into the single value exposed by syncMetadataFlow.
 * Most write methods check the signed-in user, trim and cap their input, write Firestore
 * documents, then mirror a text record, and they return a Result that holds any exception other
 * than cancellation. File uploads go through uploadSingleAttachmentWithDriveSync, which tries
 * Drive and Storage and reports progress through a callback. Writes to the client document share
 * profileSyncMutex, which is not reentrant.
 */
package com.example.data.repository

import android.content.Context
import android.util.Log
import com.example.data.firebase.FirestoreProvider
import com.example.data.firebase.OperationType
import com.example.data.firebase.SnapshotSyncMetadata
import com.example.data.firebase.handleFirestoreError
import com.example.data.model.ClientChatMessage
import com.example.data.model.ClientInvoice
import com.example.data.model.ClientProfile
import com.example.data.model.ClientProject
import com.example.data.model.InstallmentStage
import com.example.data.model.PaymentPlanOption
import com.example.data.model.PendingUploadAttachment
import com.example.data.model.ProjectFile
import com.example.data.model.ProjectFileType
import com.example.data.model.ServiceRequest
import com.example.data.model.UploadProgressState
import com.example.data.remote.DriveSyncResult
import com.example.data.remote.GoogleDriveSyncService
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.MetadataChanges
import com.google.firebase.firestore.Source
import com.google.firebase.firestore.snapshots
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata
import com.google.firebase.storage.UploadTask
import com.google.firebase.storage.storage
import com.google.firebase.storage.storageMetadata
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeoutOrNull

/**
 * db is internal, so other code in the module can reach it. auth and storage default to the
 * instances of the default Firebase app. appContext stays null unless it is given, and it is only
 * ever passed on as the context for Drive mirroring.
 */
class PortalRepository(
    internal val db: FirebaseFirestore,
    private val auth: FirebaseAuth = Firebase.auth,
    private val storage: FirebaseStorage = Firebase.storage,
    private val appContext: Context? = null
) {
    /**
     * Takes Firestore from FirestoreProvider and keeps only context.applicationContext, so the
     * repository does not hold on to the context it was given.
     */
    constructor(context: Context) : this(
        db = FirestoreProvider.getInstance(context),
        appContext = context.applicationContext
    )

    // Serializes writes to the client profile document.
    private val profileSyncMutex = Mutex()
    /**
     * Holds the latest sync state per listener key ("clients", "projects", "service_requests",
     * "project_files" and "server_ping"). Entries are replaced but never removed. It is a
     * concurrent map, so listeners collected on different threads can put entries at the same
     * time.
     */
    private val collectionSyncStates = ConcurrentHashMap<String, SnapshotSyncMetadata>()
    /**
     * Starts with a default SnapshotSyncMetadata until the first snapshot or server ping is
     * recorded. Only recordSnapshotMetadata writes it.
     */
    private val _syncMetadataFlow = MutableStateFlow(SnapshotSyncMetadata())
    val syncMetadataFlow: StateFlow<SnapshotSyncMetadata> = _syncMetadataFlow.asStateFlow()

    // Stores the latest state of one collection, then publishes the combined state of all of them:
    // pending writes if any has them, from cache only if all are.
    internal fun recordSnapshotMetadata(collection: String, hasPendingWrites: Boolean, isFromCache: Boolean) {
        // The same timestamp stamps both the per-collection entry and the combined value.
        val now = System.currentTimeMillis()
        collectionSyncStates[collection] = SnapshotSyncMetadata(hasPendingWrites, isFromCache, now)
        // The values are copied to a list, so both `any` and `all` see the same set of entries
        // even while other listeners keep writing. For example, suppose clients came from the
        // cache with no pending writes and projects came from the server with one pending write.
        // The combined value then has hasPendingWrites true and isFromCache false. Once
        // "server_ping" has been stored with isFromCache false, that entry is never replaced with
        // true, so the combined isFromCache stays false from then on.
        val states = collectionSyncStates.values.toList()

        // The positional arguments follow the order of the per-collection entry above: pending
        // writes, from cache, then time.
        _syncMetadataFlow.value = SnapshotSyncMetadata(
            states.any { it.hasPendingWrites },
            states.all { it.isFromCache } && states.isNotEmpty(),
            now
        )
    }

    /**
     * Throws instead of returning a Result. Write methods call it inside their try blocks, so a
     * signed-out user becomes a failure Result there. In the observe flows the exception reaches
     * the collector instead.
     */
    private fun requireUserId(): String {
        return auth.currentUser?.uid
            ?: throw IllegalStateException("Client must sign in with Google before accessing portal data.")
    }

    /**
     * The uid check runs each time the flow is collected, not when observeClientProfile is called.
     * A signed-out user, or a userId that differs from the signed-in uid, throws to the collector,
     * because the catch below wraps only the listener flow.
     */
    fun observeClientProfile(userId: String): Flow<ClientProfile?> = flow {
        val uid = requireUserId()
        check(uid == userId) { "Authenticated user mismatch" }
        val path = "clients/$uid"

        // With MetadataChanges.INCLUDE, the listener also emits when only metadata changes, such
        // as a local write being acknowledged or cached data being confirmed by the server. Those
        // emissions are what keep the recorded sync state current.
        emitAll(
            db.collection("clients")
                .document(uid)
                .snapshots(MetadataChanges.INCLUDE)
                .map { snapshot ->
                    recordSnapshotMetadata("clients", snapshot.metadata.hasPendingWrites(), snapshot.metadata.isFromCache)
                    // toObject returns null when the document does not exist, so a signed-in user
                    // without a client document sees null.
                    snapshot.toObject(ClientProfile::class.java)
                }
                .catch { error ->
                    Log.w("PortalRepository", "Failed to observe $path for $uid", error)
                    // A listener error is logged, then one null is emitted and the stream ends
                    // without restarting. A collector therefore cannot tell a failure apart from a
                    // missing document.
                    emit(null)
                }
        )
    }

    /**
     * Same pattern as the profile, but as a query on the userId field, so only projects whose
     * userId equals the signed-in uid are returned.
     */
    fun observeProjects(userId: String): Flow<List<ClientProject>> = flow {
        val uid = requireUserId()
        check(uid == userId) { "Authenticated user mismatch" }
        val path = "projects"

        emitAll(
            db.collection(path)
                .whereEqualTo("userId", uid)
                .snapshots(MetadataChanges.INCLUDE)
                .map { snapshot ->
                    recordSnapshotMetadata("projects", snapshot.metadata.hasPendingWrites(), snapshot.metadata.isFromCache)
                    // A query with no matching documents maps to an empty list.
                    snapshot.toObjects(ClientProject::class.java)
                }
                .catch { error ->
                    Log.w("PortalRepository", "Failed to observe $path for $uid", error)
                    // On error the flow emits an empty list and completes, which looks the same as
                    // a client with no projects.
                    emit(emptyList())
                }
        )
    }

    /**
     * Service requests written by submitServiceRequest and submitNewProject carry userId, which is
     * what this query matches on.
     */
    fun observeServiceRequests(userId: String): Flow<List<ServiceRequest>> = flow {
        val uid = requireUserId()
        check(uid == userId) { "Authenticated user mismatch" }
        val path = "service_requests"

        emitAll(
            db.collection(path)
                .whereEqualTo("userId", uid)
                .snapshots(MetadataChanges.INCLUDE)
                .map { snapshot ->
                    recordSnapshotMetadata("service_requests", snapshot.metadata.hasPendingWrites(), snapshot.metadata.isFromCache)
                    // Each snapshot is recorded under the "service_requests" key before its
                    // documents are mapped.
                    snapshot.toObjects(ServiceRequest::class.java)
                }
                .catch { error ->
                    Log.w("PortalRepository", "Failed to observe $path for $uid", error)
                    // As with projects, a failed listener yields one empty list and then ends.
                    emit(emptyList())
                }
        )
    }

    /**
     * Returns every project_files document whose userId is the signed-in uid. uploadProjectFiles
     * sets that field for client uploads.
     */
    fun observeProjectFiles(userId: String): Flow<List<ProjectFile>> = flow {
        val uid = requireUserId()
        check(uid == userId) { "Authenticated user mismatch" }
        val path = "project_files"

        emitAll(
            db.collection(path)
                .whereEqualTo("userId", uid)
                .snapshots(MetadataChanges.INCLUDE)
                .map { snapshot ->
                    recordSnapshotMetadata("project_files", snapshot.metadata.hasPendingWrites(), snapshot.metadata.isFromCache)
                    // Documents are mapped to ProjectFile in query order, with no sorting here.
                    snapshot.toObjects(ProjectFile::class.java)
                }
                .catch { error ->
                    Log.w("PortalRepository", "Failed to observe $path for $uid", error)
                    // A failed listener yields one empty list and then ends.
                    emit(emptyList())
                }
        )
    }

    /**
     * Throws the same IllegalStateException type as check would, before any listener is attached.
     */
    fun observeInvoices(userId: String): Flow<List<ClientInvoice>> = flow {
        val authenticatedUid = requireUserId()
        if (authenticatedUid != userId) {
            throw IllegalStateException("Authenticated user mismatch")
        }

        val path = "invoices"
        // Invoices with any status outside this list are never returned. refreshServerSync queries
        // the same five statuses.
        val portalVisibleStatuses = listOf("SENT", "APPROVED", "PAYMENT_SUBMITTED", "PAID", "REJECTED")
        emitAll(
            db.collection(path)
                .whereEqualTo("userId", authenticatedUid)
                .whereIn("status", portalVisibleStatuses)
                .snapshots(MetadataChanges.INCLUDE)
                .let { InvoiceMapFlow(it, this@PortalRepository) }
                .catch { throwable ->
                    handleFirestoreError(throwable, OperationType.LIST, path)
                }
        )
    }

    /**
     * Listens to every chat message whose userId is the signed-in uid, whichever side sent it, and
     * maps the snapshots through ObserveClientChatsFlow.
     */
    fun observeClientChats(userId: String): Flow<List<ClientChatMessage>> = flow {
        val authenticatedUid = requireUserId()
        if (authenticatedUid != userId) {
            throw IllegalStateException("Authenticated user mismatch")
        }

        val path = "client_chats"
        emitAll(
            db.collection(path)
                .whereEqualTo("userId", authenticatedUid)
                .snapshots(MetadataChanges.INCLUDE)
                .let { ObserveClientChatsFlow(it, this@PortalRepository) }
                .catch { throwable ->
                    handleFirestoreError(throwable, OperationType.LIST, path)
                }
        )
    }

    /**
     * Validates the text, fills in the sender name and email, and writes one message marked as
     * read by the client and unread by the admin. The Result holds the new document id.
     */
    suspend fun sendClientChatMessage(
        clientName: String,
        clientEmail: String,
        projectId: String,
        projectTitle: String,
        message: String
    ): Result<String> {
        // Errors raised before the document reference exists are reported against the collection
        // path. After that they are reported against the new document's path.
        var activePath = "client_chats"
        return try {
            val authenticatedUid = requireUserId()
            // The text is trimmed before both checks. A whitespace-only message is rejected as
            // empty, and the 2,000 limit counts the trimmed characters only.
            val cleanMessage = message.trim()
            if (cleanMessage.isEmpty()) {
                throw IllegalArgumentException("Please enter a message before sending.")
            }
            if (cleanMessage.length > 2_000) {
                throw IllegalArgumentException("Message must be 2,000 characters or fewer.")
            }

            val currentUser = auth.currentUser
            // Fall back to the signed-in user's profile, then to a generic value
            val safeClientName = clientName.trim().ifBlank {
                currentUser?.displayName?.trim().orEmpty()
            }.ifBlank { "Valued Client" }.take(100)
            // The email follows the same chain: argument, then auth email, then placeholder. It is
            // capped at 150 characters.
            val safeClientEmail = clientEmail.trim().ifBlank {
                currentUser?.email?.trim().orEmpty()
            }.ifBlank { "client@company.example" }.take(150)
            // A blank project id or title is not rejected; it is stored as an empty string.
            val safeProjectId = projectId.trim().take(128)
            val safeProjectTitle = projectTitle.trim().take(120)

            // document() generates the id locally before any network call, so the id is known
            // before the write and can be returned.
            val messageRef = db.collection("client_chats").document()
            activePath = messageRef.path
            // senderName repeats the client name. readByClient starts true because the client is
            // the sender. Both timestamps are set by the server.
            messageRef.set(
                mapOf(
                    "userId" to authenticatedUid,
                    "clientName" to safeClientName,
                    "clientEmail" to safeClientEmail,
                    "projectId" to safeProjectId,
                    "projectTitle" to safeProjectTitle,
                    "senderRole" to "CLIENT",
                    "senderName" to safeClientName,
                    "message" to cleanMessage,
                    "readByClient" to true,
                    "readByAdmin" to false,
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()
            Result.success(messageRef.id)
        } catch (e: CancellationException) {
            // Cancellation is rethrown ahead of the generic Exception catch, so a cancelled
            // coroutine is not turned into a failure Result.
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, activePath)
            Result.failure(e)
        }
    }

    /**
     * Marks admin messages as read by the client. Only messages flagged isUnreadByClient that have
     * a non-blank id are updated, and the success value is how many were marked.
     */
    suspend fun markAdminMessagesAsRead(messages: List<ClientChatMessage>): Result<Int> {
        val unread = messages.filter { it.isUnreadByClient && it.id.isNotBlank() }
        // With nothing to mark, it returns success(0) without checking sign-in or touching
        // Firestore.
        if (unread.isEmpty()) return Result.success(0)

        return try {
            // The uid is not used. The call only makes a signed-out user fail before any batch is
            // built.
            requireUserId()
            // Firestore batches are capped, so commit in chunks
            unread.chunked(400).forEach { chunk ->
                val batch = db.batch()
                // Uses update, not set, so a message document that no longer exists makes its
                // whole batch fail.
                chunk.forEach { message ->
                    batch.update(
                        db.collection("client_chats").document(message.id),
                        mapOf(
                            "readByClient" to true,
                            "updatedAt" to FieldValue.serverTimestamp()
                        )
                    )
                }
                // The next chunk is built only after this commit completes.
                batch.commit().await()
            }
            // The count is the number of filtered messages, and it is reached only when every
            // batch committed.
            Result.success(unread.size)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, "client_chats")
            Result.failure(e)
        }
    }

    /**
     * Refreshes auth and sync state on a best-effort basis. It returns a failure only for a
     * signed-out user or a userId that differs from the signed-in uid. Each network step has its
     * own timeout, and failures inside those steps are swallowed.
     */
    suspend fun refreshServerSync(userId: String): Result<Unit> {
        // Uses the auth user directly instead of requireUserId, so a signed-out user gets a
        // failure Result rather than an exception.
        val authUser = auth.currentUser ?: return Result.failure(IllegalStateException("Not authenticated"))
        if (authUser.uid != userId) return Result.failure(IllegalStateException("Authenticated user mismatch"))

        return try {
            // Forces an ID token refresh for at most 4 seconds. runCatching inside the timeout
            // means a failed or slow refresh is simply skipped.
            withTimeoutOrNull(4_000) {
                runCatching { authUser.getIdToken(true).await() }
            }
            // The profile sync Result is ignored, and this step has no timeout. The caller must
            // not hold profileSyncMutex here, because syncClientProfileOnSignIn locks it and Mutex
            // is not reentrant.
            syncClientProfileOnSignIn(forceTimestampUpdate = false)
            withTimeoutOrNull(4_000) {
                // Waits up to 4 seconds for locally queued writes to be acknowledged. When they
                // finish in time, the server read below happens after this device's pending writes
                // have been sent.
                runCatching { db.waitForPendingWrites().await() }
            }

            val visibleStatuses = listOf(
                "SENT",
                "APPROVED",
                "PAYMENT_SUBMITTED",
                "PAID",
                "REJECTED"
            )
            // Set from inside the timeout block so a late timeout keeps a successful server contact
            var serverReached = false
            // Source.SERVER forces a backend read that bypasses the cache, and it fails when
            // offline. The returned documents are discarded; only whether the read succeeded
            // within 8 seconds matters.
            withTimeoutOrNull(8_000) {
                runCatching {
                    db.collection("invoices")
                        .whereEqualTo("userId", userId)
                        .whereIn("status", visibleStatuses)
                        .get(Source.SERVER)
                        .await()
                    // This is reached only after the server read completes without throwing.
                    serverReached = true
                }
            }

            if (serverReached) {
                // Recorded under its own key, so after a successful ping the combined isFromCache
                // is false.
                recordSnapshotMetadata("server_ping", hasPendingWrites = false, isFromCache = false)
            }
            // Returns success even when the server was never reached. Callers learn about
            // reachability from syncMetadataFlow, not from this Result.
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Unlike the write methods, this path does not report the error to
            // handleFirestoreError.
            Result.failure(e)
        }
    }

    /**
     * Creates the client document from the auth profile if it is missing, and otherwise rewrites
     * the name and email when they changed or when forceTimestampUpdate is true. A signed-out user
     * gets a failure Result, not an exception.
     */
    suspend fun syncClientProfileOnSignIn(forceTimestampUpdate: Boolean): Result<Unit> {
        val user = auth.currentUser ?: return Result.failure(IllegalStateException("Not authenticated"))
        val uid = user.uid
        val docRef = db.collection("clients").document(uid)

        // These variables are written inside the lock and read after it, for the Drive mirror that
        // runs outside the lock. Their initial values are replaced on every path that reaches the
        // mirror.
        var isNewRecord = false
        var clientNameRaw = "Example Client"
        var clientEmailRaw = "client@examplestudio.example"

        // Serialize profile syncs behind the mutex
        profileSyncMutex.withLock {
            try {
                val snapshot = docRef.get().await()
                // A null or blank display name becomes the placeholder. A non-blank name is used
                // as is, without trimming.
                clientNameRaw = user.displayName?.ifBlank { "Example Client" } ?: "Example Client"
                clientEmailRaw = user.email?.ifBlank { "client@examplestudio.example" } ?: "client@examplestudio.example"
                // A new document starts with status PENDING and empty company and phone fields.
                // set writes the whole map.
                if (!snapshot.exists()) {
                    isNewRecord = true

                    val clientData = mapOf(
                        "userId" to uid,
                        "displayName" to clientNameRaw.take(100),
                        "email" to clientEmailRaw.take(150),
                        "companyName" to "",
                        "phone" to "",
                        "status" to "PENDING",
                        "createdAt" to FieldValue.serverTimestamp(),
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                    docRef.set(clientData).await()
                } else {
                    // A missing field reads as an empty string, so a document without displayName
                    // or email always gets updated.
                    val currentName = snapshot.getString("displayName") ?: ""
                    val currentEmail = snapshot.getString("email") ?: ""

                    // The comparison uses the truncated values because those are what gets stored.
                    // For example, a 120-character name is stored as its first 100 characters, so
                    // the next sign-in finds them equal and skips the write.
                    if (forceTimestampUpdate || 
                        currentName != clientNameRaw.take(100) || 
                        currentEmail != clientEmailRaw.take(150)) {
                        
                        val updatePayload = mapOf(
                            "displayName" to clientNameRaw.take(100),
                            "email" to clientEmailRaw.take(150),
                            "updatedAt" to FieldValue.serverTimestamp()
                        )
                        docRef.update(updatePayload).await()
                    }
                }
            } catch (e: Exception) {
                // Cancellation is also an Exception, so it is rethrown here before reaching the
                // error handler. withLock still releases the mutex.
                if (e is CancellationException) throw e
                handleFirestoreError(e, OperationType.WRITE, docRef.path)
                // Returns from syncClientProfileOnSignIn itself, from inside withLock. The mutex
                // is released on the way out and no mirror runs.
                return Result.failure(e)
            }
        }

        // For a NEW record, mirror a dedicated profile record to Drive aligned by email
        if (isNewRecord) {
            // This runs after the lock is released, so a slow Drive mirror (bounded at 8 seconds)
            // does not hold up other profile writes.
            val clientName = clientNameRaw.take(100)
            val clientEmail = clientEmailRaw.take(150)
            // Uses the first 10 characters of the uid, the same naming as updateClientContactInfo.
            // For example, a uid of "abcdefghijklmnop" gives Client_Profile_abcdefghij.txt.
            val fileName = "Client_Profile_${uid.take(10)}.txt"
            val recordContent = buildString {
                appendLine("EXAMPLE STUDIO — NEW CLIENT PROFILE")
                appendLine("Client Name: $clientName")
                appendLine("Client Email: $clientEmail")
                appendLine("User ID: $uid")
                appendLine("Account Status: PENDING")
            }

            // The DriveSyncResult is not checked here.
            mirrorRecordSafely(
                clientEmail = clientEmail,
                projectId = "client_profile",
                projectTitle = "Client Profile",
                category = "CLIENT_PROFILE",
                fileName = fileName,
                recordContent = recordContent
            )
        }
        // Success means the Firestore part finished. The mirror outcome does not change it.
        return Result.success(Unit)
    }

    /**
     * Updates Client contact information (companyName and phone/WhatsApp).
     */
    suspend fun updateClientContactInfo(
        userId: String,
        companyName: String,
        phone: String
    ): Result<Unit> {
        // The read, the write and the Drive mirror all run under the lock. A slow mirror therefore
        // delays profile syncs and FCM token syncs waiting on the same mutex.
        return profileSyncMutex.withLock {
            try {
                val currentUserId = requireUserId()
                // check throws IllegalStateException, which the catch below turns into a failure
                // Result.
                check(currentUserId == userId) { "Authenticated user mismatch" }
                val boundedName = companyName.trim()
                val boundedPhone = phone.trim()
                // Lengths are checked after trimming and are rejected rather than truncated. A
                // 121-character company name fails the whole call.
                require(boundedName.length <= 120) { "Company name must be 120 characters or less." }
                require(boundedPhone.length <= 40) { "Phone number must be 40 characters or less." }

                val currentUser = auth.currentUser
                // The name and email come from the auth profile, not from the stored document, and
                // are used both for a new document and for the mirror text.
                val displayName = (currentUser?.displayName?.takeIf { it.isNotBlank() } ?: "Northwind Client").take(100)
                val email = (currentUser?.email?.takeIf { it.isNotBlank() } ?: "client@northwind.example").take(150)
                val clientDoc = db.collection("clients").document(currentUserId)

                val snapshot = clientDoc.get().await()
                // A missing document is created with the contact fields already set. An existing
                // one gets only companyName, phone and updatedAt.
                if (!snapshot.exists()) {
                    clientDoc.set(
                        mapOf(
                            "userId" to currentUserId,
                            "displayName" to displayName,
                            "email" to email,
                            "companyName" to boundedName,
                            "phone" to boundedPhone,
                            "status" to "PENDING",
                            "createdAt" to FieldValue.serverTimestamp(),
                            "updatedAt" to FieldValue.serverTimestamp()
                        )
                    ).await()
                } else {
                    clientDoc.update(
                        mapOf(
                            "companyName" to boundedName,
                            "phone" to boundedPhone,
                            "updatedAt" to FieldValue.serverTimestamp()
                        )
                    ).await()
                }

                // Same file name as the sign-in mirror for this user.
                val fileName = "Client_Profile_${currentUserId.take(10)}.txt"
                val content = buildString {
                    appendLine("NORTHWIND WORKS — CLIENT PROFILE")
                    appendLine("Client Name: $displayName")
                    appendLine("Client Email: $email")
                    appendLine("User ID: $currentUserId")
                    // An empty company or phone is written as a dash in the record.
                    appendLine("Company / Brand: ${boundedName.ifBlank { "—" }}")
                    appendLine("Phone / WhatsApp: ${boundedPhone.ifBlank { "—" }}")
                }

                mirrorRecordSafely(
                    clientEmail = email,
                    projectId = "client_profile",
                    projectTitle = "Client Profile",
                    category = "CLIENT_PROFILE",
                    fileName = fileName,
                    recordContent = content
                )

                Result.success(Unit)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The error path uses the userId argument, which equals the signed-in uid except
                // when the check above failed.
                handleFirestoreError(e, OperationType.UPDATE, "clients/$userId")
                Result.failure(e)
            }
        }
    }

    // Stores the client's FCM token and notification preference, creating the client
    // document when it does not exist yet. Runs under the profile sync lock.
    suspend fun syncFcmToken(userId: String, fcmToken: String?, notificationsEnabled: Boolean): Result<Unit> {
        // The return inside withLock leaves syncFcmToken itself, and the mutex is released on the
        // way out.
        profileSyncMutex.withLock {
            return try {
                val currentUid = requireUserId()
                if (currentUid != userId) {
                    error("Authenticated user mismatch")
                }

                // A null token stays null. Otherwise it is trimmed and capped: "  abc  " becomes
                // "abc", and anything past 512 characters is dropped.
                val normalizedToken = fcmToken?.trim()?.take(512)
                val docRef = db.collection("clients").document(currentUid)
                val doc = docRef.get().await()

                // With no client document yet, it is created here with PENDING status, the same as
                // on sign-in.
                if (!doc.exists()) {
                    val firebaseUser = auth.currentUser
                    val displayName = firebaseUser?.displayName?.takeIf { it.isNotBlank() } ?: "Portal Client"
                    val email = firebaseUser?.email?.takeIf { it.isNotBlank() } ?: "client@portal.example"
                    val newClientData = mutableMapOf<String, Any?>(
                        "userId" to currentUid,
                        "displayName" to displayName.take(100),
                        "email" to email.take(150),
                        "notificationsEnabled" to notificationsEnabled,
                        "status" to "PENDING",
                        "createdAt" to FieldValue.serverTimestamp(),
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                    // The token is only added when it is non-blank, so a null or blank token never
                    // erases a stored one. notificationsEnabled is always written.
                    if (!normalizedToken.isNullOrBlank()) {
                        newClientData["fcmToken"] = normalizedToken
                    }
                    docRef.set(newClientData).await()
                } else {
                    val updateMap = mutableMapOf<String, Any?>(
                        "notificationsEnabled" to notificationsEnabled,
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                    if (!normalizedToken.isNullOrBlank()) {
                        updateMap["fcmToken"] = normalizedToken
                    }
                    // Only notificationsEnabled, updatedAt and, when present, fcmToken change on
                    // an existing document.
                    docRef.update(updateMap).await()
                }
                Result.success(Unit)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                handleFirestoreError(e, OperationType.UPDATE, "clients/$userId")
                Result.failure(e)
            }
        }
    }

    // ═══════════════════════════════════════════════════════════════════
    //  CLIENT ACTIONS — FEEDBACKS, REVIEWS, AND AUTO-SYNC MIRROR LOGGING
    // ═══════════════════════════════════════════════════════════════════

    /**
     * Updates project feedback from the client.
     * Updates the project in Firestore and mirrors a feedback record.
     */
    suspend fun submitProjectFeedback(projectId: String, feedback: String): Result<Unit> {
        // Errors are reported against the project document path.
        val path = "projects/$projectId"
        return try {
            requireUserId()
            require(projectId.isNotBlank()) { "Project ID cannot be blank." }
            val safeFeedback = feedback.trim()
            // Empty feedback is allowed and clears clientFeedback. Feedback over 600 characters
            // after trimming is rejected, not truncated.
            require(safeFeedback.length <= 600) { "Feedback must be 600 characters or fewer." }

            // update fails when the project document does not exist, so no mirror runs in that
            // case.
            db.collection("projects").document(projectId)
                .update(mapOf(
                    "clientFeedback" to safeFeedback,
                    "updatedAt" to FieldValue.serverTimestamp()
                ))
                .await()

            // Mirror the feedback record to Drive
            val clientEmail = auth.currentUser?.email?.takeIf { it.isNotBlank() } ?: "client@northwind.example"
            // The title is built from the id, not read from the project document.
            val projectTitle = "Project_$projectId"
            // The millisecond timestamp gives each submission its own file name.
            val fileName = "Client_Feedback_${System.currentTimeMillis()}.txt"
            val content = buildString {
                appendLine("NORTHWIND STUDIO — CLIENT FEEDBACK")
                appendLine("Project ID: $projectId")
                appendLine("Client Email: $clientEmail")
                appendLine("Feedback: $safeFeedback")
            }
            // Positional arguments follow the mirrorRecordSafely parameter order: email, project
            // id, title, category, file name, content.
            mirrorRecordSafely(clientEmail, projectId, projectTitle, "CLIENT_FEEDBACK", fileName, content)
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, path)
            Result.failure(e)
        }
    }

    /**
     * Submits a client design review (APPROVED or REJECTED with notes).
     * Updates the project file and mirrors a record of the review.
     */
    suspend fun reviewDesignFile(fileId: String, approved: Boolean, note: String): Result<Unit> {
        // Errors are reported against the file document path.
        val path = "project_files/$fileId"
        return try {
            requireUserId()
            require(fileId.isNotBlank()) { "File ID cannot be blank." }
            // The note is cut to 600 characters before validation, so a longer note is shortened
            // silently instead of rejected.
            val cleanNote = note.trim().take(600)
            // A rejection needs a non-empty note, while an approval may have an empty one.
            require(approved || cleanNote.isNotEmpty()) { "Please provide revision notes explaining why you are rejecting this design." }

            // Replaces the review status the file had, such as the PENDING_REVIEW written by
            // uploadProjectFiles.
            val designStatus = if (approved) "APPROVED" else "REJECTED"
            db.collection("project_files").document(fileId)
                .update(mapOf(
                    "reviewStatus" to designStatus,
                    "reviewNote" to cleanNote,
                    "reviewedAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                ))
                .await()

            // Mirror the review record to Drive
            val clientEmail = auth.currentUser?.email?.takeIf { it.isNotBlank() } ?: "client@northwind.example"
            // For example, fileId "abcdefghijkl" with a rejection gives
            // Design_File_Review_abcdefghij_REJECTED.txt. The same file and decision always
            // produce the same name.
            val fileTitle = "Design_File_Review_${fileId.take(10)}_$designStatus.txt"
            val recordContent = buildString {
                appendLine("NORTHWIND STUDIO — DESIGN FILE REVIEW")
                appendLine("File ID: $fileId")
                appendLine("Client Email: $clientEmail")
                appendLine("Decision: $designStatus")
                // Rejections always carry a note, so the fallback text only ever appears on
                // approvals.
                appendLine("Revision / Approval Note: ${cleanNote.ifBlank { "Approved by client." }}")
            }
            mirrorRecordSafely(
                clientEmail = clientEmail,
                projectId = "design_review",
                projectTitle = "Design Reviews",
                category = "DESIGN_REVIEW",
                fileName = fileTitle,
                recordContent = recordContent
            )
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, path)
            Result.failure(e)
        }
    }

    /**
     * Records the client's decision on a project's design stage. It writes the status, the plain
     * note, and a tagged copy that replaces the project's clientFeedback.
     */
    suspend fun reviewProjectDesignStage(
        projectId: String,
        approved: Boolean,
        note: String
    ): Result<Unit> {
        val path = "projects/$projectId"
        return try {
            requireUserId()
            require(projectId.isNotBlank()) { "Project ID cannot be blank." }

            val cleanNote = note.trim().take(600)
            if (!approved && cleanNote.isEmpty()) {
                throw IllegalArgumentException("Please describe the design changes needed before rejecting.")
            }

            // The accepted status is "ACCEPTED", while the file review above uses "APPROVED".
            val statusStr = if (approved) "ACCEPTED" else "REJECTED"
            val taggedFeedback = if (approved) {
                if (cleanNote.isNotBlank()) "[Design Accepted] $cleanNote" else "[Design Accepted] Approved by client."
            } else {
                "[Design Rejected] $cleanNote"
            }
            // The tag can push the text past 600 characters, and then the end of the note is cut.
            // For example, a 600-character rejection note gets the 18-character "[Design Rejected]
            // " prefix, so its last 18 characters are lost from clientFeedback. designReviewNote
            // keeps the full note.
            val formattedFeedback = taggedFeedback.take(600)

            // update fails if the project does not exist, and then no mirror runs.
            db.collection("projects").document(projectId).update(
                mapOf(
                    "designApprovalStatus" to statusStr,
                    "designReviewNote" to cleanNote,
                    "clientFeedback" to formattedFeedback,
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()

            // Mirror a text record of the decision
            val clientEmail = auth.currentUser?.email?.takeIf { it.isNotBlank() } ?: "client@portal.example"
            val category = "PROJECT_DESIGN_REVIEW"
            // The status and a millisecond timestamp make each decision its own file.
            val fileName = "Project_Design_Review_${statusStr}_${System.currentTimeMillis()}.txt"
            val recordContent = buildString {
                appendLine("BRIGHTPATH STUDIO — MID-PROCESS DESIGN DECISION")
                appendLine("Project ID: $projectId")
                appendLine("Client Email: $clientEmail")
                appendLine("Design Status: $statusStr")
                // A blank note can only come with an acceptance, so the fallback text matches it.
                appendLine("Review Note: ${cleanNote.ifBlank { "Approved by client." }}")
            }
            mirrorRecordSafely(
                clientEmail = clientEmail,
                projectId = projectId,
                projectTitle = "Project_$projectId",
                category = category,
                fileName = fileName,
                recordContent = recordContent
            )

            Result.success(Unit)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, path)
            Result.failure(e)
        }
    }

    /**
     * Holds the collection name used by uploadProjectFiles.
     */
    companion object {
        private const val PROJECT_FILES_COLLECTION = "project_files"
    }

    /**
     * Uploads the picked client files of a project, one Firestore document per file,
     * and returns how many were stored.
     */
    suspend fun uploadProjectFiles(
        projectId: String,
        projectTitle: String,
        attachments: List<PendingUploadAttachment>,
        fileType: ProjectFileType,
        description: String,
        onProgress: (UploadProgressState) -> Unit,
    ): Result<Int> {
        // Starts as the collection path and moves to each file's document path, so an error names
        // the file that failed.
        var currentPath: String = PROJECT_FILES_COLLECTION
        return try {
            val activeUserId = requireUserId()
            // Blank project ids and empty attachment lists are rejected before any upload begins.
            if (projectId.isBlank()) {
                throw IllegalArgumentException("Please select a project before uploading files.")
            }
            if (attachments.isEmpty()) {
                throw IllegalArgumentException("Please pick at least one file to upload.")
            }

            val currentUser = auth.currentUser
            // The display name and email come from the auth profile and are shared by every file
            // in this call.
            val sharedBy = (currentUser?.displayName?.takeIf { it.isNotBlank() } ?: "Portal Client").take(100)
            val clientEmail = (currentUser?.email?.takeIf { it.isNotBlank() } ?: "client@portal.example").take(150)
            // Invoices uploaded by clients are filed as plain documents
            val documentType = if (fileType == ProjectFileType.INVOICE) "DOCUMENT" else fileType.name
            // One description is stored on every file of the batch.
            val cleanDescription = description.trim().take(500)
            val totalCount = attachments.size
            var uploadedCount = 0

            // Files are handled one at a time: upload, then document write, then the next file. A
            // failure stops the loop. Files already written stay stored, but the count is lost
            // because the method returns a failure.
            attachments.forEachIndexed { index, attachment ->
                val docRef = db.collection(PROJECT_FILES_COLLECTION).document()
                // The id is generated before the upload, so it can key the Storage file name and
                // the error path.
                currentPath = docRef.path

                // Upload the file and sync it to Drive
                val (downloadUrl, driveResult) = uploadSingleAttachmentWithDriveSync(
                    activeUserId,
                    clientEmail,
                    projectId,
                    projectTitle,
                    docRef.id,
                    attachment,
                    documentType,
                    index,
                    totalCount,
                    onProgress
                )

                // Write file document metadata to Firestore
                val title = attachment.displayName.trim().ifBlank { "Project File" }.take(160)

                // Negative sizes are clamped to 0. Each new file starts with review status
                // PENDING_REVIEW and role CLIENT.
                val dataMap = mutableMapOf<String, Any?>(
                    "projectId" to projectId,
                    "projectTitle" to projectTitle.trim().take(120),
                    "userId" to activeUserId,
                    "clientEmail" to clientEmail,
                    "title" to title,
                    "fileType" to documentType,
                    "fileFormat" to attachment.formatLabel.take(24),
                    "mimeType" to attachment.mimeType.take(160),
                    "fileSizeBytes" to attachment.sizeBytes.coerceAtLeast(0L),
                    "fileSizeLabel" to attachment.sizeLabel.take(32),
                    "fileUrl" to downloadUrl,
                    "description" to cleanDescription,
                    "sharedBy" to sharedBy,
                    "uploadedByRole" to "CLIENT",
                    "reviewStatus" to "PENDING_REVIEW",
                    "storageProvider" to driveResult.storageProvider,
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )

                // Drive fields are added only when the sync produced them, so Firebase-only
                // uploads do not carry empty Drive fields.
                if (driveResult.driveFileId.isNotBlank()) {
                    dataMap["driveFileId"] = driveResult.driveFileId
                }
                if (driveResult.driveFileUrl.isNotBlank()) {
                    dataMap["driveFileUrl"] = driveResult.driveFileUrl
                }
                if (driveResult.driveFolderUrl.isNotBlank()) {
                    dataMap["driveFolderUrl"] = driveResult.driveFolderUrl
                }

                // The document is written only after its file upload returned a URL.
                docRef.set(dataMap).await()
                uploadedCount++
            }

            // Progress is reset on every exit path (success, cancellation and failure), so a
            // progress display is not left stuck on uploading.
            onProgress(UploadProgressState(isUploading = false))
            Result.success(uploadedCount)
        } catch (e: CancellationException) {
            onProgress(UploadProgressState(isUploading = false))
            throw e
        } catch (e: Exception) {
            onProgress(UploadProgressState(isUploading = false))
            handleFirestoreError(e, OperationType.CREATE, currentPath)
            Result.failure(e)
        }
    }

    /**
     * Records a payment against an existing invoice. It optionally uploads a receipt, mirrors a
     * text record, and moves the invoice to PAYMENT_SUBMITTED with the payment details.
     */
    suspend fun submitPaymentForExistingInvoice(
        invoice: ClientInvoice,
        paymentChannel: String,
        paymentReference: String,
        paymentNote: String,
        receiptAttachment: PendingUploadAttachment?,
        onProgress: (UploadProgressState) -> Unit = {}
    ): Result<Unit> {
        val path = "invoices/${invoice.id}"
        try {
            val userId = requireUserId()

            if (invoice.id.isBlank()) {
                throw IllegalArgumentException("Invoice ID cannot be blank.")
            }

            // A blank channel becomes "Bank Transfer". The reference and note may be empty.
            val cleanChannel = paymentChannel.trim().ifBlank { "Bank Transfer" }.take(80)
            val cleanReference = paymentReference.trim().take(160)
            val cleanNote = paymentNote.trim().take(600)

            // At least one proof of payment is needed: a reference or an attached receipt.
            if (cleanReference.isEmpty() && receiptAttachment == null) {
                throw IllegalArgumentException("Please enter a transaction reference ID or attach a payment receipt.")
            }

            // The auth email wins, and the email on the invoice is the fallback.
            val clientEmail = auth.currentUser?.email?.takeIf { it.isNotBlank() } ?: invoice.clientEmail
            val safeClientEmail = clientEmail.take(150)

            // Starting from the invoice's stored values keeps them when no new receipt is
            // attached.
            var attachmentUrl = invoice.paymentReceiptUrl
            var driveFileUrl = invoice.driveFileUrl
            var driveFolderUrl = invoice.driveFolderUrl

            // The invoice title stands in for a blank project title.
            val projectTitle = invoice.projectTitle.ifBlank { invoice.title }

            if (receiptAttachment != null) {
                // The receipt is keyed by invoice id, so it lands at
                // project_files/uid/projectId/receipt_<invoiceId>_<name>. Re-submitting a receipt
                // with the same name for the same invoice writes to the same Storage path.
                val fileName = "receipt_${invoice.id}"
                val uploadAttachmentResult = uploadSingleAttachmentWithDriveSync(
                    userId,
                    safeClientEmail,
                    invoice.projectId,
                    projectTitle,
                    fileName,
                    receiptAttachment,
                    "INVOICE_RECEIPT",
                    0,
                    1,
                    onProgress
                )
                // The first value is the Storage URL, or the Drive URL when Storage failed.
                attachmentUrl = uploadAttachmentResult.first
                // Drive URLs replace the stored ones only when the upload produced new ones.
                if (uploadAttachmentResult.second.driveFileUrl.isNotBlank()) {
                    driveFileUrl = uploadAttachmentResult.second.driveFileUrl
                }
                if (uploadAttachmentResult.second.driveFolderUrl.isNotBlank()) {
                    driveFolderUrl = uploadAttachmentResult.second.driveFolderUrl
                }

                // Resets progress once the receipt is done, before the slower mirror and update
                // steps.
                onProgress(UploadProgressState(false))
            }

            // Create record content for payment mirroring
            val content = buildString {
                appendLine("EXAMPLE STUDIO — INVOICE PAYMENT SUBMISSION")
                appendLine("Invoice ID: ${invoice.id}")
                appendLine("Invoice Number: ${invoice.invoiceNumber.ifBlank { invoice.id }}")
                appendLine("Title: ${invoice.title}")
                appendLine("Project: $projectTitle (${invoice.projectId})")
                appendLine("Client: ${invoice.clientName.ifBlank { "Example Client" }} ($safeClientEmail)")
                appendLine("Amount: ${invoice.amountLabel} ${invoice.currency}")
                appendLine("Stage: ${invoice.resolvedStage().label}")
                // Falls back to the raw paymentPlan string when resolvedPaymentPlan returns null.
                appendLine("Payment Plan: ${invoice.resolvedPaymentPlan()?.label ?: invoice.paymentPlan}")
                appendLine("Payment Channel: $cleanChannel")
                // With no reference, the record says a receipt was attached. The check above
                // guarantees one of the two exists.
                appendLine("Transaction Reference: ${cleanReference.ifBlank { "Attached Receipt" }}")
                if (cleanNote.isNotBlank()) {
                    appendLine("Client Note: $cleanNote")
                }
                if (attachmentUrl.isNotBlank()) {
                    appendLine("Receipt URL: $attachmentUrl")
                }
            }

            // The mirror result only fills Drive links that are still blank after the receipt
            // upload.
            val mirrorResult = mirrorRecordSafely(
                clientEmail = safeClientEmail,
                projectId = invoice.projectId,
                projectTitle = projectTitle,
                category = "INVOICE_PAYMENT",
                fileName = "Invoice_${invoice.invoiceNumber.ifBlank { invoice.id }}_PAYMENT_SUBMITTED.txt",
                recordContent = content
            )

            // A Drive link from the receipt upload takes priority over the link of the mirrored
            // text record.
            if (driveFileUrl.isBlank() && mirrorResult.driveFileUrl.isNotBlank()) {
                driveFileUrl = mirrorResult.driveFileUrl
            }
            if (driveFolderUrl.isBlank() && mirrorResult.driveFolderUrl.isNotBlank()) {
                driveFolderUrl = mirrorResult.driveFolderUrl
            }

            // The reference and note are always written, so empty values replace earlier ones on a
            // re-submission.
            val updatePayload = mutableMapOf<String, Any?>(
                "status" to "PAYMENT_SUBMITTED",
                "paymentChannel" to cleanChannel,
                "paymentReference" to cleanReference,
                "paymentNote" to cleanNote,
                "updatedAt" to FieldValue.serverTimestamp()
            )
            // Only https URLs are written, so a URL with any other scheme leaves the stored
            // receipt URL unchanged.
            if (attachmentUrl.isNotBlank() && attachmentUrl.startsWith("https://", ignoreCase = true)) {
                updatePayload["paymentReceiptUrl"] = attachmentUrl
            }
            if (driveFileUrl.isNotBlank() && driveFileUrl.startsWith("https://", ignoreCase = true)) {
                updatePayload["driveFileUrl"] = driveFileUrl
            }

            // update fails if the invoice document is missing. By then the receipt upload and
            // mirror have already run.
            db.collection("invoices").document(invoice.id).update(updatePayload).await()

            return Result.success(Unit)
        } catch (e: CancellationException) {
            // Both catch paths reset progress before leaving.
            onProgress(UploadProgressState(false))
            throw e
        } catch (e: Exception) {
            onProgress(UploadProgressState(false))
            handleFirestoreError(e, OperationType.UPDATE, path)
            return Result.failure(e)
        }
    }

    /**
     * Creates a client payment invoice: uploads the optional receipt, mirrors a text record of the
     * invoice to Drive and stores the invoice document in Firestore. Returns the new invoice id.
     */
    suspend fun createClientPaymentInvoice(
        project: ClientProject,
        stage: InstallmentStage,
        amountLabel: String,
        paymentChannel: String,
        paymentReference: String,
        paymentNote: String,
        receiptAttachment: PendingUploadAttachment?,
        onProgress: ((UploadProgressState) -> Unit) = {}
    ): Result<String> {
        // Errors are reported against the collection until the new invoice document id exists.
        var docPathForError = "invoices"
        return try {
            val uid = requireUserId()
            // A project without an id is rejected before any input is cleaned.
            if (project.id.isBlank()) throw IllegalArgumentException("Please select a project for this payment.")
            val safeAmountLabel = amountLabel.trim().take(60)
            val safePaymentChannel = paymentChannel.trim().ifBlank { "Bank Transfer" }.take(80)
            val safePaymentReference = paymentReference.trim().take(160)
            val safePaymentNote = paymentNote.trim().take(600)

            // The amount is free text, capped at 60 characters and never parsed. Only emptiness is
            // checked.
            if (safeAmountLabel.isEmpty()) throw IllegalArgumentException("Please enter the payment amount (e.g. 15,000 PKR).")
            if (safePaymentReference.isEmpty() && receiptAttachment == null) {
                throw IllegalArgumentException("Please enter a transaction reference ID or attach a payment receipt.")
            }

            val currentUser = auth.currentUser
            // Name and email prefer the auth profile, then the project's stored values, then
            // placeholders.
            val displayName = currentUser?.displayName?.takeIf { it.isNotBlank() } ?: project.clientName
            val safeClientName = (displayName.ifBlank { "Acme Client" }).take(100)
            val email = currentUser?.email?.takeIf { it.isNotBlank() } ?: project.clientEmail
            val safeClientEmail = (email.ifBlank { "client@acmeworks.example" }).take(150)
            val projectTitle = project.title.trim().ifBlank { "Project" }.take(120)

            // The id is generated first, so the invoice number and the receipt storage key can use
            // it before the document is written.
            val docRef = db.collection("invoices").document()
            docPathForError = docRef.path
            // For example, an auto id starting "aB3xYz" gives invoice number PAY-AB3XYZ.
            val shortId = docRef.id.take(6).uppercase()
            val invoiceNumber = "PAY-$shortId"

            var paymentReceiptUrl = ""
            var driveFileUrl = ""
            var driveFolderUrl = ""

            // The receipt is uploaded before the invoice document exists. If this throws, no
            // invoice is created, although a file may already be in Storage.
            if (receiptAttachment != null) {
                val (url, driveRes) = uploadSingleAttachmentWithDriveSync(
                    uid, safeClientEmail, project.id, projectTitle, "receipt_${docRef.id}", receiptAttachment, "INVOICE_RECEIPT", 0, 1, onProgress
                )
                paymentReceiptUrl = url
                driveFileUrl = driveRes.driveFileUrl
                driveFolderUrl = driveRes.driveFolderUrl
                // Progress is reset after the receipt, before the mirror and the Firestore write.
                onProgress(UploadProgressState(isUploading = false))
            }

            val planOption = project.resolvedPaymentPlan()
            // Without a resolved plan, derive it from the installment stage; custom stages keep it empty
            val planKey = planOption?.name ?: when (stage) {
                InstallmentStage.FULL_ADVANCE -> "FULL_ADVANCE"
                InstallmentStage.HALF_START, InstallmentStage.HALF_COMPLETION -> "HALF_ADVANCE"
                InstallmentStage.PART_1_START, InstallmentStage.PART_2_DESIGN_APPROVED, InstallmentStage.PART_3_COMPLETION -> {
                    "PARTIAL_INSTALLMENTS"
                }
                InstallmentStage.CUSTOM -> ""
            }

            // The title joins the project title and the stage label with a dash, capped at 160
            // characters.
            val invoiceTitle = "$projectTitle — ${stage.label}".take(160)
            val recordContent = buildString {
                append("ACME WORKS — CLIENT PAYMENT INVOICE").append('\n')
                append("Invoice Number: $invoiceNumber").append('\n')
                append("Title: $invoiceTitle").append('\n')
                append("Project: $projectTitle (${project.id})").append('\n')
                append("Client: $safeClientName ($safeClientEmail)").append('\n')
                // The currency is fixed to PKR here and in the stored document, whatever text the
                // amount label holds.
                append("Amount: $safeAmountLabel PKR").append('\n')
                append("Payment Plan: $planKey").append('\n')
                // Shows the stage as, for example, "2 of 3", taken from partNumber and totalParts.
                append("Installment Stage: ${stage.label} (${stage.partNumber} of ${stage.totalParts})").append('\n')
                append("Payment Channel: $safePaymentChannel").append('\n')
                append("Transaction Reference: ${safePaymentReference.ifBlank { "Attached Receipt" }}").append('\n')
                if (safePaymentNote.isNotBlank()) append("Client Note: $safePaymentNote").append('\n')
                if (paymentReceiptUrl.isNotBlank()) append("Receipt URL: $paymentReceiptUrl").append('\n')
            }
            // The mirror result fills only the Drive links the receipt upload left blank.
            val mirrorResult = mirrorRecordSafely(
                safeClientEmail, project.id, projectTitle, "CLIENT_INVOICE", "Invoice_$invoiceNumber.txt", recordContent
            )
            if (driveFileUrl.isBlank() && mirrorResult.driveFileUrl.isNotBlank()) driveFileUrl = mirrorResult.driveFileUrl
            if (driveFolderUrl.isBlank() && mirrorResult.driveFolderUrl.isNotBlank()) driveFolderUrl = mirrorResult.driveFolderUrl

            // The map's value type is non-null Any, so the optional URLs below are added only when
            // they are non-blank rather than stored as null.
            val dataMap = mutableMapOf<String, Any>(
                "invoiceNumber" to invoiceNumber,
                "projectId" to project.id,
                "projectTitle" to projectTitle,
                "userId" to uid,
                "clientName" to safeClientName,
                "clientEmail" to safeClientEmail,
                "title" to invoiceTitle,
                "paymentPlan" to planKey,
                "installmentStage" to stage.name,
                "installmentNumber" to stage.partNumber,
                "totalParts" to stage.totalParts,
                "amountLabel" to safeAmountLabel,
                "currency" to "PKR",
                "status" to "PAYMENT_SUBMITTED",
                "paymentChannel" to safePaymentChannel,
                "paymentReference" to safePaymentReference,
                "paymentNote" to safePaymentNote,
                "createdByRole" to "CLIENT",
                "sentBy" to safeClientEmail,
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            )
            if (paymentReceiptUrl.isNotBlank()) dataMap["paymentReceiptUrl"] = paymentReceiptUrl
            if (driveFileUrl.isNotBlank()) dataMap["driveFileUrl"] = driveFileUrl
            if (driveFolderUrl.isNotBlank()) dataMap["driveFolderUrl"] = driveFolderUrl

            // The invoice is created directly in PAYMENT_SUBMITTED. That status is in the
            // portal-visible list, so observeInvoices picks it up.
            docRef.set(dataMap).await()
            Result.success(docRef.id)
        } catch (ce: CancellationException) {
            onProgress(UploadProgressState(isUploading = false))
            throw ce
        } catch (e: Exception) {
            onProgress(UploadProgressState(isUploading = false))
            handleFirestoreError(e, OperationType.CREATE, docPathForError)
            Result.failure(e)
        }
    }

    /**
     * Stores one attachment and returns its URL with the Drive outcome. When the bridge is
     * configured, it mirrors to Drive with no download URL, then uploads to Storage, then tries
     * Drive again with the Storage URL if the first Drive attempt did not sync. It throws when
     * neither side yields an https URL.
     */
    private suspend fun uploadSingleAttachmentWithDriveSync(
        uid: String,
        clientEmail: String,
        projectId: String,
        projectTitle: String,
        fileKey: String,
        attachment: PendingUploadAttachment,
        category: String,
        index: Int,
        total: Int,
        onProgress: (UploadProgressState) -> Unit
    ): Pair<String, DriveSyncResult> {
        // index + 1 makes the position 1-based for display, and each file starts at 10 percent.
        onProgress(
            UploadProgressState(
                isUploading = true,
                currentFileName = attachment.displayName,
                currentIndex = index + 1,
                totalCount = total,
                currentFilePercent = 10
            )
        )

        // The first Drive attempt passes an empty download URL because the Storage upload has not
        // happened yet.
        var driveResult = if (GoogleDriveSyncService.isDriveBridgeConfigured()) {
            GoogleDriveSyncService.mirrorUploadedFileToDrive(
                context = appContext,
                clientEmail = clientEmail,
                projectId = projectId,
                projectTitle = projectTitle,
                attachment = attachment,
                firebaseDownloadUrl = "",
                category = category
            )
        } else {
            // Without the bridge, the Drive result starts as not synced with provider
            // FIREBASE_STORAGE.
            DriveSyncResult(synced = false, storageProvider = "FIREBASE_STORAGE")
        }
        // Progress jumps to 45 after a synced Drive copy and to 20 otherwise. reportUploadProgress
        // continues from those same values.
        onProgress(
            UploadProgressState(
                isUploading = true,
                currentFileName = attachment.displayName,
                currentIndex = index + 1,
                totalCount = total,
                currentFilePercent = if (driveResult.synced) 45 else 20
            )
        )

        // Every character outside letters, digits, dot, underscore and dash becomes an underscore.
        // For example, "My file (1).pdf" becomes "My_file__1_.pdf". An empty name becomes "file".
        val safeName = attachment.displayName
            .replace(Regex("[^a-zA-Z0-9._\\-]"), "_")
            .take(100)
            .ifBlank { "file" }
        // The path is project_files/uid/projectId/<fileKey>_<safeName>, so it is unique per file
        // key.
        val reference = storage
            .reference
            .child("project_files")
            .child(uid)
            .child(projectId)
            .child("${fileKey}_$safeName")
        val metadata = storageMetadata { applyUploadMetadata(attachment, this) }

        // runCatching also catches cancellation. The check just below rethrows it, so cancelling
        // the coroutine is not mistaken for a failed upload.
        val storageResult = runCatching {
            val task = reference.putFile(attachment.uri, metadata)
            // Each progress callback from the Storage task is turned into a percentage by
            // reportUploadProgress.
            task.addOnProgressListener { snapshot ->
                reportUploadProgress(
                    driveResult = driveResult,
                    onProgress = onProgress,
                    attachment = attachment,
                    index = index,
                    total = total,
                    snapshot = snapshot
                )
            }
            task.await()
            // The download URL is fetched only after the upload completes.
            reference.downloadUrl.await().toString()
        }

        storageResult.exceptionOrNull()?.let { error ->
            if (error is CancellationException) throw error
        }

        // Only an https URL counts as a Storage success. A failure or any other scheme leaves
        // firebaseUrl null.
        val firebaseUrl = storageResult.getOrNull()
            ?.takeIf { it.startsWith("https://", ignoreCase = true) }
            ?.takeIf { it.isNotBlank() }

        // The second Drive attempt happens only when Storage succeeded and the first attempt did
        // not sync, and this time it passes the Storage URL.
        if (firebaseUrl != null &&
            !driveResult.synced &&
            GoogleDriveSyncService.isDriveBridgeConfigured()
        ) {
            driveResult = GoogleDriveSyncService.mirrorUploadedFileToDrive(
                context = appContext,
                clientEmail = clientEmail,
                projectId = projectId,
                projectTitle = projectTitle,
                attachment = attachment,
                firebaseDownloadUrl = firebaseUrl,
                category = category
            )
        }

        // A Drive URL is usable only if it is https.
        val driveUrl = driveResult.driveFileUrl
            .takeIf { it.startsWith("https://", ignoreCase = true) }

        // Storage URL with Drive synced gives provider HYBRID. Storage URL alone gives
        // FIREBASE_STORAGE. Storage failed but Drive returned an https URL gives the Drive URL
        // with provider GOOGLE_DRIVE. Otherwise it throws the Storage error, or a generic one if
        // Storage itself did not throw.
        return when {
            firebaseUrl != null -> {
                val source = if (driveResult.synced) "HYBRID" else "FIREBASE_STORAGE"
                firebaseUrl to driveResult.copy(storageProvider = source)
            }
            !driveUrl.isNullOrBlank() -> driveUrl to driveResult.copy(storageProvider = "GOOGLE_DRIVE")
            else -> throw (storageResult.exceptionOrNull()
                ?: IllegalStateException("File upload failed across Google Drive and Firebase Storage."))
        }
    }

    // Progress starts higher when the Drive sync already succeeded.
    private fun reportUploadProgress(
        driveResult: DriveSyncResult,
        onProgress: (UploadProgressState) -> Unit,
        attachment: PendingUploadAttachment,
        index: Int,
        total: Int,
        snapshot: UploadTask.TaskSnapshot
    ) {
        // The percentage maps the transferred bytes onto the range left after the starting value.
        // For example, with Drive not synced the start is 20, and 500 of 1,000 bytes gives 20 +
        // 500 × 80 / 1000 = 60. The multiplication is done in Long before dividing.
        val totalBytes = snapshot.totalByteCount
        val percent = if (totalBytes > 0L) {
            val start = if (driveResult.synced) 45 else 20
            (start + ((snapshot.bytesTransferred * (100 - start)) / totalBytes).toInt()).coerceIn(start, 100)
        } else {
            // When the total size is unknown or zero, a fixed midpoint is reported instead of
            // dividing.
            if (driveResult.synced) 70 else 50
        }
        onProgress(
            UploadProgressState(
                isUploading = true,
                currentFileName = attachment.displayName,
                currentIndex = index + 1,
                totalCount = total,
                currentFilePercent = percent
            )
        )
    }

    /**
     * A blank MIME type is uploaded as application/octet-stream.
     */
    private fun applyUploadMetadata(attachment: PendingUploadAttachment, metadataBuilder: StorageMetadata.Builder) {
        val contentType = attachment.mimeType.ifBlank { "application/octet-stream" }
        metadataBuilder.setContentType(contentType)
    }

    /**
     * Delete File from Firestore & Cloud Files Storage
     */
    suspend fun deleteClientUploadedFile(fileId: String, fileUrl: String): Result<Unit> {
        // Errors are reported against the file document path.
        val path = "project_files/$fileId"
        return try {
            requireUserId()
            if (fileId.isBlank()) throw IllegalArgumentException("File ID cannot be blank.")
            // The Firestore document is deleted first. If that fails, the stored file is left
            // alone and the call fails.
            db.collection("project_files").document(fileId).delete().await()
            // Only URLs that look like Firebase Storage are deleted from Storage. Drive URLs and
            // other links are left as they are.
            if (
                fileUrl.contains("firebasestorage.googleapis.com", ignoreCase = true) ||
                fileUrl.startsWith("gs://", ignoreCase = true)
            ) {
                // Failure to remove the stored file does not fail the whole deletion.
                runCatching {
                    val storageRef = storage.getReferenceFromUrl(fileUrl)
                    storageRef.delete().await()
                }
            }
            // Success depends only on the Firestore delete.
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.DELETE, path)
            Result.failure(e)
        }
    }

    /**
     * Saves a new client project and its service request in one batch, then mirrors a text
     * record of the project brief. Returns the project id and the request id.
     */
    suspend fun submitNewProject(
        clientName: String,
        clientEmail: String,
        companyName: String,
        phone: String,
        projectTitle: String,
        serviceCategory: String,
        packageOption: String,
        packagePriceLabel: String,
        projectBrief: String,
        paymentPlan: PaymentPlanOption
    ): Result<Pair<String, String>> {
        // Errors are reported against the collection until the document ids exist, and against the
        // project path after that.
        var lastPath = "projects"
        return try {
            val uid = requireUserId()

            // Fields are trimmed, given placeholders where blank, and capped before any
            // validation.
            val safeClientName = clientName.trim().ifBlank { "Brightpath Client" }.take(100)
            val safeClientEmail = clientEmail.trim().ifBlank { "client@brightpath.example" }.take(150)
            val safeCompanyName = companyName.trim().take(120)
            val safePhone = phone.trim().take(40)
            val safeProjectTitle = projectTitle.trim().take(120)
            val safeCategory = serviceCategory.trim().ifBlank { "Digital Service" }.take(80)
            // For example, "Basic" and "10k" give "Basic (10k)", capped at 100 characters.
            val safePackage = "$packageOption ($packagePriceLabel)".trim().take(100)
            val safeProjectBrief = projectBrief.trim().take(1500)

            // Project payload input validation
            if (safeProjectTitle.length < 2) {
                // Checks run on the trimmed values. For example, a title of " A " trims to "A",
                // which is one character and is rejected.
                throw IllegalArgumentException("Please enter a project title (at least 2 characters).")
            }
            if (safePhone.isEmpty()) {
                // Phone is required here, but company name is optional.
                throw IllegalArgumentException("Please enter your phone or WhatsApp number.")
            }
            if (safeProjectBrief.length < 5) {
                // The brief needs at least 5 characters after trimming and is capped at 1,500.
                throw IllegalArgumentException("Please describe your project requirements (at least 5 characters).")
            }

            // Both ids are generated locally, so they can cross-reference each other in the mirror
            // text.
            val projectRef = db.collection("projects").document()
            val requestRef = db.collection("service_requests").document()
            // A failed batch is reported against the project path even if the request document
            // caused it.
            lastPath = projectRef.path

            // Default project milestones
            val defaultMilestones = listOf(
                "Discovery & Brief Review",
                "Design & Strategy",
                "Build & Execution",
                "Client Review",
                "Final Delivery"
            )

            // Create a live client project tracking doc in 'projects'
            val initialProjectData = mapOf<String, Any>(
                "userId" to uid,
                "clientName" to safeClientName,
                "clientEmail" to safeClientEmail,
                "title" to safeProjectTitle,
                "serviceCategory" to safeCategory,
                "packageName" to safePackage,
                "status" to "DISCOVERY",
                "progressPercent" to 0L,
                "currentMilestone" to "Project Brief Submitted",
                "nextMilestone" to "Team Review & Kickoff",
                "targetDate" to "Pending Kickoff",
                "latestUpdate" to "Project received by Brightpath Studio Admin Portal. Payment plan: ${paymentPlan.label}.",
                "milestones" to defaultMilestones,
                "completedMilestones" to emptyList<String>(),
                "clientFeedback" to "",
                "paymentPlan" to paymentPlan.name,
                "paymentPlanLabel" to paymentPlan.label.take(100),
                "paymentScheduleSummary" to paymentPlan.scheduleSummary.take(300),
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            )

            // Create a corresponding service request in 'service_requests'
            val initialRequestData = mapOf<String, Any>(
                "userId" to uid,
                "clientName" to safeClientName,
                "clientEmail" to safeClientEmail,
                "companyName" to safeCompanyName,
                "phone" to safePhone,
                "serviceCategory" to safeCategory,
                "packageOption" to packageOption.trim().ifBlank { "Custom" }.take(120),
                "packagePriceLabel" to packagePriceLabel.trim().ifBlank { "Custom Quote" }.take(80),
                "projectBrief" to "[$safeProjectTitle] $safeProjectBrief".take(1500),
                "status" to "PENDING",
                "paymentMethod" to paymentPlan.label.take(120),
                "paymentPlan" to paymentPlan.name,
                "paymentOption" to paymentPlan.name,
                "paymentStatus" to "PENDING",
                "paymentPlanLabel" to paymentPlan.label.take(120),
                "paymentScheduleSummary" to paymentPlan.scheduleSummary.take(300),
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            )

            // Commit both documents in one batch
            val batch = db.batch()
            // Both sets go into one batch, so the commit writes the project and its request
            // together or neither.
            batch.set(projectRef, initialProjectData)
            batch.set(requestRef, initialRequestData)
            // The mirror below runs only after the commit has succeeded.
            batch.commit().await()

            // Mirror a text record of the project brief
            val fileTitle = "Project_Brief_${projectRef.id.take(8)}.txt"

            // Build the text project brief
            val summaryBuilder = StringBuilder()
            // The brief record lists the two ids first, so it can be matched to both documents.
            summaryBuilder.appendLine("BRIGHTPATH STUDIO — NEW CLIENT PROJECT BRIEF")
            summaryBuilder.appendLine("Project ID: ${projectRef.id}")
            summaryBuilder.appendLine("Request ID: ${requestRef.id}")
            summaryBuilder.appendLine("Project Title: $safeProjectTitle")
            summaryBuilder.appendLine("Client Name: $safeClientName")
            summaryBuilder.appendLine("Client Email: $safeClientEmail")
            // The company line is left out when the company name is blank.
            if (safeCompanyName.isNotBlank()) summaryBuilder.appendLine("Company / Brand: $safeCompanyName")
            summaryBuilder.appendLine("Phone / WhatsApp: $safePhone")
            summaryBuilder.appendLine("Service Category: $safeCategory")
            summaryBuilder.appendLine("Package: $safePackage")
            summaryBuilder.appendLine("Payment Method: ${paymentPlan.label}")
            summaryBuilder.appendLine("Payment Schedule: ${paymentPlan.scheduleSummary}")
            summaryBuilder.appendLine("")
            summaryBuilder.appendLine("Project Requirements & Brief:")
            // The trimmed and capped brief is written as its own line after the heading.
            summaryBuilder.appendLine(safeProjectBrief)
            val fileContent = summaryBuilder.toString()

            // The mirror runs after the commit and its DriveSyncResult is not checked.
            mirrorRecordSafely(
                clientEmail = safeClientEmail,
                projectId = projectRef.id,
                projectTitle = safeProjectTitle,
                category = "PROJECT_BRIEF",
                fileName = fileTitle,
                recordContent = fileContent
            )

            // The pair holds the project id first and the request id second.
            Result.success(Pair(projectRef.id, requestRef.id))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, lastPath)
            Result.failure(e)
        }
    }

    // --- Service Requests ---

    // Validates and cleans the client's input, saves the request record, and mirrors a text copy of it.
    suspend fun submitServiceRequest(
        clientName: String,
        clientEmail: String,
        companyName: String,
        phone: String,
        serviceCategory: String,
        packageOption: String,
        packagePriceLabel: String,
        projectBrief: String,
        paymentPlan: PaymentPlanOption = PaymentPlanOption.PARTIAL_INSTALLMENTS
    ): Result<String> {
        // Errors are reported against the collection until the request id exists.
        var path = "service_requests"
        return try {
            val uid = requireUserId()

            // Cap all attacker-influenced inputs before writing.
            val cleanName = clientName.trim().ifBlank { "Acme Client" }.take(100)
            // A blank email becomes a placeholder, not an error.
            val cleanEmail = clientEmail.trim().ifBlank { "client@portal.example" }.take(150)
            val cleanCompany = companyName.trim().take(120)
            val cleanPhone = phone.trim().take(40)
            val cleanBrief = projectBrief.trim().take(1500)
            val cleanCategory = serviceCategory.trim().ifBlank { "Digital Service" }.take(80)
            // Phone is required, and the brief needs 5 or more characters after trimming.
            if (cleanPhone.isEmpty()) throw IllegalArgumentException("Please enter your phone or WhatsApp number.")
            if (cleanBrief.length < 5) {
                throw IllegalArgumentException("Please describe your project requirements (at least 5 characters).")
            }

            // The id is generated locally and becomes both the return value and the mirror's
            // project id.
            val requestDocRef = db.collection("service_requests").document()
            path = requestDocRef.path

            // Blank package fields fall back to "Custom" and "Custom Quote".
            val cleanPackageOption = packageOption.trim().ifBlank { "Custom" }.take(120)
            val cleanPackagePriceLabel = packagePriceLabel.trim().ifBlank { "Custom Quote" }.take(80)

            val requestData = mapOf(
                "userId" to uid,
                "clientName" to cleanName,
                "clientEmail" to cleanEmail,
                "companyName" to cleanCompany,
                "phone" to cleanPhone,
                "serviceCategory" to cleanCategory,
                "packageOption" to cleanPackageOption,
                "packagePriceLabel" to cleanPackagePriceLabel,
                "projectBrief" to cleanBrief,
                "status" to "PENDING",
                "paymentMethod" to paymentPlan.label.take(120),
                "paymentPlan" to paymentPlan.name,
                "paymentOption" to paymentPlan.name,
                "paymentStatus" to "PENDING",
                "paymentPlanLabel" to paymentPlan.label.take(120),
                "paymentScheduleSummary" to paymentPlan.scheduleSummary.take(300),
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            )
            // The mirror below runs only after this write succeeds.
            requestDocRef.set(requestData).await()
            val requestId = requestDocRef.id

            // --- Mirror service request details as a text record ---
            val safeShortId = requestDocRef.id.take(8)
            // The file name uses the first 8 characters of the request id.
            val fileName = "Service_Request_${safeShortId}.txt"
            val recordContent = buildString {
                appendLine("ACME STUDIO — SERVICE INQUIRY")
                appendLine("Request ID: ${requestDocRef.id}")
                appendLine("Client: $cleanName ($cleanEmail)")
                if (cleanCompany.isNotBlank()) appendLine("Company: $cleanCompany")
                appendLine("Phone / WhatsApp: $cleanPhone")
                // The service line uses packageOption and packagePriceLabel exactly as they were
                // passed in.
                appendLine("Service: $cleanCategory — $packageOption ($packagePriceLabel)")
                appendLine("Payment Plan: ${paymentPlan.label}")
                appendLine("Brief:")
                appendLine(cleanBrief)
            }
            // The request id is passed as the project id, and every request is filed under the
            // title "Service Requests".
            mirrorRecordSafely(
                cleanEmail,
                requestId,
                "Service Requests",
                "SERVICE_REQUEST",
                fileName,
                recordContent
            )

            // The success value is the new request id.
            Result.success(requestId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, path)
            Result.failure(e)
        }
    }

    // Mirrors a record to Google Drive, bounding the upload by an 8 second timeout.
    // When the Drive bridge is not configured, or the upload times out,
    // falls back to Firebase Storage.
    private suspend fun mirrorRecordSafely(
        clientEmail: String,
        projectId: String,
        projectTitle: String,
        category: String,
        fileName: String,
        recordContent: String
    ): DriveSyncResult {
        // Without the bridge, it returns a not-synced result with no Drive call at all.
        if (!GoogleDriveSyncService.isDriveBridgeConfigured()) {
            return DriveSyncResult(
                synced = false,
                storageProvider = "FIREBASE_STORAGE"
            )
        }

        // withTimeoutOrNull cancels the mirror call after 8 seconds and returns null.
        val result = withTimeoutOrNull(8000L) {
            mirrorRecordOrNull(
                clientEmail = clientEmail,
                projectId = projectId,
                projectTitle = projectTitle,
                category = category,
                fileName = fileName,
                recordContent = recordContent
            )
        }

        // Any null result, from the timeout or from the call itself, becomes the same not-synced
        // result. Callers then keep their existing links.
        return result ?: DriveSyncResult(
            synced = false,
            storageProvider = "FIREBASE_STORAGE"
        )
    }

    /**
     * Always throws. It first looks for a FirebaseFirestoreException anywhere in the cause chain,
     * and it logs through handleFirestoreError only when uid is the signed-in user.
     */
    internal fun rethrowOrLog(error: Throwable, operationType: OperationType, path: String, uid: String): Nothing {
        // Walks the error and its causes in order and keeps the first Firestore exception found.
        val cause = generateSequence(error) { it.cause }
            .filterIsInstance<FirebaseFirestoreException>()
            .firstOrNull()

        // Preserve cancellation semantics and re-throw non-Firestore-specific cancellation explicitly
        if (cause == null && error is CancellationException) {
            // Cancellation with no Firestore cause is rethrown at once, without logging.
            throw error
        }

        // An error that is not an Exception and has no Firestore cause is left unlogged.
        val exceptionToLog = cause ?: (error as? Exception)

        if (exceptionToLog != null) {
            // Only log when the given uid belongs to the signed-in user; the error is re-thrown regardless.
            if (auth.currentUser?.uid == uid) {
                // Logs the Firestore cause when there is one, otherwise the error itself.
                handleFirestoreError(exceptionToLog, operationType, path)
            }
        }
        // The original error is rethrown, not the cause that was logged.
        throw error
    }
}
