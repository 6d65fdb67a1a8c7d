// Local in-memory stand-in for the Firebase Cloud Storage SDK and its server (the real SDK is not available here):
// uploads read the file through the app's ContentResolver and keep its bytes in memory; tasks complete at once.
package com.google.firebase.storage

import android.app.Activity
import android.net.Uri
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseException
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor

val Firebase.storage: FirebaseStorage
    get() = FirebaseStorage.getInstance()

class FirebaseStorage private constructor() {
    internal class StoredObject(val bytes: ByteArray, val contentType: String?, val token: String)

    internal val objects = HashMap<String, StoredObject>()

    val reference: StorageReference get() = StorageReference(this, "")

    /** Maps a download URL (or gs:// URL) back to its reference. */
    fun getReferenceFromUrl(fullUrl: String): StorageReference {
        val path = when {
            fullUrl.startsWith("gs://") -> fullUrl.removePrefix("gs://").substringAfter('/', "")
            fullUrl.startsWith("https://firebasestorage.googleapis.com/v0/b/") && "/o/" in fullUrl ->
                URLDecoder.decode(fullUrl.substringAfter("/o/").substringBefore('?'), "UTF-8")
            else -> throw IllegalArgumentException("The storage Uri could not be parsed: $fullUrl")
        }
        return reference.child(path)
    }

    companion object {
        private val instance = FirebaseStorage()

        @JvmStatic
        fun getInstance(): FirebaseStorage = instance
    }
}

class StorageReference internal constructor(private val storage: FirebaseStorage, internal val path: String) {
    val name: String get() = path.substringAfterLast('/')

    fun child(pathString: String): StorageReference =
        StorageReference(storage, (path.split('/') + pathString.split('/')).filter { it.isNotEmpty() }.joinToString("/"))

    /** Reads the whole Uri through the application's ContentResolver now; fails when it can't be read. */
    fun putFile(uri: Uri, metadata: StorageMetadata): UploadTask {
        // Unlike the Firebase SDK, which uploads on a background thread and reports progress as
        // bytes go out, this stub reads and stores the whole file on the calling thread and
        // reports progress only once, at the end.
        val task = UploadTask()
        try {
            val resolver = FirebaseApp.getInstance().applicationContext.contentResolver
            val bytes = (resolver.openInputStream(uri) ?: throw FirebaseException("Could not open $uri")).use { it.readBytes() }
            synchronized(storage) { storage.objects[path] = FirebaseStorage.StoredObject(bytes, metadata.contentType, UUID.randomUUID().toString()) }
            task.succeed(UploadTask.TaskSnapshot(bytes.size.toLong(), bytes.size.toLong()))
        } catch (e: Exception) {
            task.fail(if (e is FirebaseException) e else FirebaseException("Upload of $uri failed: ${e.message}", e))
        }
        return task
    }

    /** https://firebasestorage.googleapis.com/v0/b/<bucket>/o/<url-encoded path>?alt=media&token=<upload token> */
    val downloadUrl: Task<Uri>
        get() {
            // The Firebase SDK fetches this URL from the server; this stub builds it locally from
            // the app options' storageBucket and the token made at upload, so each new putFile to
            // the same path yields a different URL.
            val stored = synchronized(storage) { storage.objects[path] } ?: return Tasks.forException(notFound())
            return try {
                val bucket = FirebaseApp.getInstance().options.storageBucket
                val encoded = URLEncoder.encode(path, "UTF-8").replace("+", "%20")
                Tasks.forResult(Uri.parse("https://firebasestorage.googleapis.com/v0/b/$bucket/o/$encoded?alt=media&token=${stored.token}"))
            } catch (e: Exception) {
                Tasks.forException(e)
            }
        }

    /** The stored bytes; fails when there are none or they are larger than [maxDownloadSizeBytes]. */
    fun getBytes(maxDownloadSizeBytes: Long): Task<ByteArray> {
        val stored = synchronized(storage) { storage.objects[path] } ?: return Tasks.forException(notFound())
        return if (stored.bytes.size > maxDownloadSizeBytes) {
            Tasks.forException(FirebaseException("Object at $path is larger than $maxDownloadSizeBytes bytes"))
        } else {
            Tasks.forResult(stored.bytes.copyOf())
        }
    }

    fun delete(): Task<Void> =
        if (synchronized(storage) { storage.objects.remove(path) } != null) Tasks.forResult(null) else Tasks.forException(notFound())

    private fun notFound() = FirebaseException("Object does not exist at location: $path")
}

fun interface OnProgressListener<ProgressT> {
    fun onProgress(snapshot: ProgressT)
}

/** A real [Task]; progress listeners added after the upload finished are called at once with the final count. */
class UploadTask internal constructor() : Task<UploadTask.TaskSnapshot>() {
    class TaskSnapshot internal constructor(val bytesTransferred: Long, val totalByteCount: Long)

    private val source = TaskCompletionSource<TaskSnapshot>()
    private val inner: Task<TaskSnapshot> get() = source.task
    private val progressListeners = CopyOnWriteArrayList<OnProgressListener<TaskSnapshot>>()

    @Volatile
    private var progress: TaskSnapshot? = null

    internal fun succeed(snapshot: TaskSnapshot) {
        progress = snapshot
        progressListeners.forEach { it.onProgress(snapshot) }
        source.setResult(snapshot)
    }

    internal fun fail(error: Exception) = source.setException(error)

    fun addOnProgressListener(listener: OnProgressListener<TaskSnapshot>): UploadTask = apply {
        progressListeners += listener
        progress?.let { listener.onProgress(it) }
    }

    override fun isComplete() = inner.isComplete
    override fun isSuccessful() = inner.isSuccessful
    override fun isCanceled() = inner.isCanceled
    override fun getResult(): TaskSnapshot = inner.result
    override fun <X : Throwable> getResult(exceptionType: Class<X>): TaskSnapshot = inner.getResult(exceptionType)
    override fun getException(): Exception? = inner.exception
    override fun addOnSuccessListener(listener: OnSuccessListener<in TaskSnapshot>): Task<TaskSnapshot> = apply { inner.addOnSuccessListener(listener) }
    override fun addOnSuccessListener(activity: Activity, listener: OnSuccessListener<in TaskSnapshot>): Task<TaskSnapshot> = apply { inner.addOnSuccessListener(activity, listener) }
    override fun addOnSuccessListener(executor: Executor, listener: OnSuccessListener<in TaskSnapshot>): Task<TaskSnapshot> = apply { inner.addOnSuccessListener(executor, listener) }
    override fun addOnFailureListener(listener: OnFailureListener): Task<TaskSnapshot> = apply { inner.addOnFailureListener(listener) }
    override fun addOnFailureListener(activity: Activity, listener: OnFailureListener): Task<TaskSnapshot> = apply { inner.addOnFailureListener(activity, listener) }
    override fun addOnFailureListener(executor: Executor, listener: OnFailureListener): Task<TaskSnapshot> = apply { inner.addOnFailureListener(executor, listener) }
    override fun addOnCompleteListener(listener: OnCompleteListener<TaskSnapshot>): Task<TaskSnapshot> = apply { inner.addOnCompleteListener(listener) }
    override fun addOnCompleteListener(activity: Activity, listener: OnCompleteListener<TaskSnapshot>): Task<TaskSnapshot> = apply { inner.addOnCompleteListener(activity, listener) }
    override fun addOnCompleteListener(executor: Executor, listener: OnCompleteListener<TaskSnapshot>): Task<TaskSnapshot> = apply { inner.addOnCompleteListener(executor, listener) }
}

class StorageMetadata private constructor(val contentType: String?) {
    class Builder {
        @set:JvmName("assignContentType")
        var contentType: String? = null

        fun setContentType(contentType: String?): Builder = apply { this.contentType = contentType }

        fun build(): StorageMetadata = StorageMetadata(contentType)
    }
}

fun storageMetadata(init: StorageMetadata.Builder.() -> Unit): StorageMetadata = StorageMetadata.Builder().apply(init).build()
