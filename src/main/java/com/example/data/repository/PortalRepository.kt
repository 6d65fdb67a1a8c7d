package com.example.data.repository

import android.content.Context
import android.util.Log
import com.example.data.firebase.FirestoreProvider
import com.example.data.firebase.SnapshotSyncMetadata
import com.example.data.model.ClientProfile
import com.example.data.model.ClientProject
import com.example.data.model.ProjectFile
import com.example.data.model.ServiceRequest
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.MetadataChanges
import com.google.firebase.firestore.snapshots
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.storage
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

class PortalRepository(
    private val db: FirebaseFirestore,
    private val auth: FirebaseAuth = Firebase.auth,
    private val storage: FirebaseStorage = Firebase.storage,
    private val appContext: Context? = null
) {
    /**
     * Keeps the application context rather than the one passed in.
     */
    constructor(context: Context) : this(
        db = FirestoreProvider.getInstance(context),
        appContext = context.applicationContext
    )

    private val profileSyncMutex = Mutex()
    private val collectionSyncStates = ConcurrentHashMap<String, SnapshotSyncMetadata>()
    private val _syncMetadataFlow = MutableStateFlow(SnapshotSyncMetadata())
    val syncMetadataFlow: StateFlow<SnapshotSyncMetadata> = _syncMetadataFlow.asStateFlow()

    // Stores the latest state of one collection, then publishes the combined state of all of them:
    // pending writes if any has them, from cache only if all are.
    private fun recordSnapshotMetadata(collectionKey: String, hasPendingWrites: Boolean, isFromCache: Boolean) {
        val now = System.currentTimeMillis()
        // Keyed by collection, so a new snapshot replaces that collection's previous state.
        // Entries are never removed, so a collection once observed stays in the combined result.
        collectionSyncStates[collectionKey] = SnapshotSyncMetadata(hasPendingWrites, isFromCache, now)
        val states = collectionSyncStates.values.toList()

        // Any collection with pending writes marks the whole state as pending. It counts as from
        // cache only if every collection is, e.g. clients from cache plus projects from the server
        // gives false. all() is true on an empty list, hence the isNotEmpty check.
        _syncMetadataFlow.value = SnapshotSyncMetadata(
            states.any { it.hasPendingWrites },
            states.all { it.isFromCache } && states.isNotEmpty(),
            now
        )
    }

    private fun requireUserId(): String {
        return auth.currentUser?.uid
            ?: throw IllegalStateException("Client must sign in with Google before accessing portal data.")
    }

    fun observeClientProfile(userId: String): Flow<ClientProfile?> = flow {
        // Runs at collection time, not when the flow is built. This throw and the mismatch check
        // below are outside the catch, so they reach the collector.
        val uid = requireUserId()
        check(uid == userId) { "Authenticated user mismatch" }
        val path = "clients/$uid"

        // INCLUDE also emits on metadata-only changes, such as a write being confirmed or a switch
        // from cache to server, so the sync state updates even when the data has not changed.
        emitAll(
            db.collection("clients")
                .document(uid)
                .snapshots(MetadataChanges.INCLUDE)
                .map { snapshot ->
                    recordSnapshotMetadata("clients", snapshot.metadata.hasPendingWrites(), snapshot.metadata.isFromCache)
                    // Null when the document does not exist.
                    snapshot.toObject(ClientProfile::class.java)
                }
                .catch { error ->
                    Log.w("PortalRepository", "Failed to observe $path for $uid", error)
                    // Any failure, including in mapping, emits null once and then the flow
                    // completes. Collect again to resume observing.
                    emit(null)
                }
        )
    }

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
                    snapshot.toObjects(ClientProject::class.java)
                }
                .catch { error ->
                    Log.w("PortalRepository", "Failed to observe $path for $uid", error)
                    // An error looks the same as having no projects, and the flow then ends.
                    emit(emptyList())
                }
        )
    }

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
                    snapshot.toObjects(ServiceRequest::class.java)
                }
                .catch { error ->
                    Log.w("PortalRepository", "Failed to observe $path for $uid", error)
                    emit(emptyList())
                }
        )
    }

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
                    snapshot.toObjects(ProjectFile::class.java)
                }
                .catch { error ->
                    Log.w("PortalRepository", "Failed to observe $path for $uid", error)
                    emit(emptyList())
                }
        )
    }

}
