// Local in-memory stand-in for the Firebase Cloud Firestore SDK and its server (the real SDK is not available
// here): one document store per database id in the process, writes applied at once, listeners called synchronously.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp
import java.util.Date
import java.util.TreeMap
import kotlin.random.Random
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow

class FirebaseFirestore private constructor() {
    private val lock = Any()
    private val collections = HashMap<String, TreeMap<String, Map<String, Any?>>>()
    private val watches = ArrayList<Watch<*>>()

    var firestoreSettings: FirebaseFirestoreSettings = FirebaseFirestoreSettings.Builder().build()

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath)

    fun batch(): WriteBatch = WriteBatch(this)

    /** Every write is applied when it is made, so nothing is ever pending. */
    fun waitForPendingWrites(): Task<Void> = Tasks.forResult(null)

    internal fun <T> read(block: (Map<String, TreeMap<String, Map<String, Any?>>>) -> T): T =
        synchronized(lock) { block(collections) }

    /** Applies [writes] all together, or none of them if one fails; then tells the listeners. */
    internal fun commit(writes: List<Write>): Task<Void> = synchronized(lock) {
        val now = Timestamp.now()
        val staged = LinkedHashMap<DocumentReference, Map<String, Any?>?>()
        for (write in writes) {
            val current = if (staged.containsKey(write.ref)) staged[write.ref] else collections[write.ref.collectionPath]?.get(write.ref.id)
            staged[write.ref] = when (write.kind) {
                Write.Kind.SET -> clean(write.data, now)
                // Keys are merged as literal top-level names: "a.b" becomes a field named a.b. The
                // real update treats dotted keys as paths into nested maps.
                Write.Kind.UPDATE -> current?.plus(clean(write.data, now)) ?: return Tasks.forException(
                    FirebaseFirestoreException("NOT_FOUND: No document to update: ${write.ref.path}", FirebaseFirestoreException.Code.NOT_FOUND)
                )
                Write.Kind.DELETE -> null
            }
        }
        for ((ref, fields) in staged) {
            if (fields == null) collections[ref.collectionPath]?.remove(ref.id)
            else collections.getOrPut(ref.collectionPath) { TreeMap() }[ref.id] = fields
        }
        watches.toList().forEach { it.check() }
        Tasks.forResult(null)
    }

    /** Calls [emit] now and after every write that changes [read]'s state; the returned function stops it. */
    internal fun <T> watch(read: () -> T, state: (T) -> Any?, emit: (T) -> Unit): () -> Unit {
        val watch = Watch(read, state, emit)
        synchronized(lock) { watches += watch; watch.check() }
        return { synchronized(lock) { watch.active = false; watches -= watch } }
    }

    private class Watch<T>(val read: () -> T, val state: (T) -> Any?, val emit: (T) -> Unit) {
        var active = true
        private var last: Any? = this

        fun check() {
            if (!active) return
            val snapshot = read()
            val now = state(snapshot)
            if (now != last) { last = now; emit(snapshot) }
        }
    }

    /** Stored form of written data; server timestamps become [now]. */
    private fun clean(value: Any?, now: Timestamp): Any? = when (value) {
        is Map<*, *> -> value.entries.associate { (k, v) -> k.toString() to clean(v, now) }
        is List<*> -> value.map { clean(it, now) }
        is Array<*> -> value.map { clean(it, now) }
        is FieldValue -> now
        else -> stored(value)
    }

    @Suppress("UNCHECKED_CAST")
    private fun clean(data: Map<String, Any?>, now: Timestamp) = clean(data as Any, now) as Map<String, Any?>

    companion object {
        private val instances = HashMap<String, FirebaseFirestore>()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = getInstance("(default)")

        @JvmStatic
        fun getInstance(database: String): FirebaseFirestore =
            synchronized(instances) { instances.getOrPut(database) { FirebaseFirestore() } }

        /** Stored form of a plain value: integers as Long, floats as Double, dates as Timestamp. */
        internal fun stored(value: Any?): Any? = when (value) {
            is Int, is Short, is Byte -> (value as Number).toLong()
            is Float -> value.toDouble()
            is Date -> Timestamp(value)
            else -> value
        }

        internal fun sameValue(a: Any?, b: Any?) =
            if (a is Number && b is Number) a.toDouble() == b.toDouble() else a == b

        internal fun newId(): String {
            val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
            return String(CharArray(20) { chars[Random.nextInt(chars.length)] })
        }
    }
}

internal class Write(val ref: DocumentReference, val kind: Kind, val data: Map<String, Any?> = emptyMap()) {
    enum class Kind { SET, UPDATE, DELETE }
}

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val collectionPath: String,
    private val filters: List<(Map<String, Any?>) -> Boolean> = emptyList(),
    private val limit: Long = Long.MAX_VALUE
) {
    fun whereEqualTo(field: String, value: Any?): Query =
        Query(firestore, collectionPath, filters + { it.containsKey(field) && FirebaseFirestore.sameValue(it[field], FirebaseFirestore.stored(value)) }, limit)

    fun whereIn(field: String, values: List<Any?>): Query {
        // Any number of values is accepted here, while the real SDK caps the length of an 'in'
        // list and rejects longer ones.
        require(values.isNotEmpty()) { "Invalid Query. A non-empty array is required for 'in' filters." }
        val wanted = values.map { FirebaseFirestore.stored(it) }
        return Query(firestore, collectionPath, filters + { doc ->
            doc.containsKey(field) && wanted.any { FirebaseFirestore.sameValue(doc[field], it) }
        }, limit)
    }

    fun limit(limit: Long): Query = Query(firestore, collectionPath, filters, limit)

    /** The in-memory store is the server, so every source reads the same state. */
    fun get(source: Source = Source.DEFAULT): Task<QuerySnapshot> = Tasks.forResult(snapshot())

    internal fun snapshot(): QuerySnapshot = firestore.read { store ->
        val matching = (store[collectionPath] ?: emptyMap<String, Map<String, Any?>>()).entries
            .filter { (_, fields) -> filters.all { it(fields) } }
            .take(limit.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
        QuerySnapshot(matching.map { (id, fields) -> DocumentSnapshot(DocumentReference(firestore, collectionPath, id), fields) })
    }
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, val path: String) :
    Query(firestore, path) {
    val id: String get() = path.substringAfterLast('/')

    fun document(): DocumentReference = document(FirebaseFirestore.newId())

    fun document(documentPath: String): DocumentReference {
        // Any slash is rejected here, while the real SDK accepts an even-segment relative path
        // such as doc/sub/doc and resolves it to a nested document.
        require(documentPath.isNotEmpty() && '/' !in documentPath) { "Invalid document id: '$documentPath'" }
        return DocumentReference(firestore, path, documentPath)
    }
}

class DocumentReference internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val collectionPath: String,
    val id: String
) {
    val path: String get() = "$collectionPath/$id"

    fun get(source: Source = Source.DEFAULT): Task<DocumentSnapshot> = Tasks.forResult(snapshot())

    fun set(data: Map<String, *>): Task<Void> = firestore.commit(listOf(Write(this, Write.Kind.SET, data)))

    fun update(data: Map<String, Any?>): Task<Void> = firestore.commit(listOf(Write(this, Write.Kind.UPDATE, data)))

    fun delete(): Task<Void> = firestore.commit(listOf(Write(this, Write.Kind.DELETE)))

    internal fun snapshot() = DocumentSnapshot(this, firestore.read { it[collectionPath]?.get(id) })

    override fun equals(other: Any?) = other is DocumentReference && other.firestore === firestore && other.path == path

    override fun hashCode() = path.hashCode()

    override fun toString() = "DocumentReference($path)"
}

class WriteBatch internal constructor(private val firestore: FirebaseFirestore) {
    private val writes = ArrayList<Write>()

    fun set(documentRef: DocumentReference, data: Map<String, *>): WriteBatch = apply { writes += Write(documentRef, Write.Kind.SET, data) }

    fun update(documentRef: DocumentReference, data: Map<String, Any?>): WriteBatch = apply { writes += Write(documentRef, Write.Kind.UPDATE, data) }

    fun commit(): Task<Void> = firestore.commit(writes.toList())
}

/** Current state on collection, then again after each write that changes the document; listener removed on cancel. */
fun DocumentReference.snapshots(metadataChanges: MetadataChanges = MetadataChanges.EXCLUDE): Flow<DocumentSnapshot> = callbackFlow {
    val stop = firestore.watch({ snapshot() }, { it.data }) { trySend(it) }
    awaitClose(stop)
}.buffer(Channel.CONFLATED)

/** Current matches on collection, then again after each write that changes them; listener removed on cancel. */
fun Query.snapshots(metadataChanges: MetadataChanges = MetadataChanges.EXCLUDE): Flow<QuerySnapshot> = callbackFlow {
    val stop = firestore.watch({ snapshot() }, { snap -> snap.documents.map { it.id to it.data } }) { trySend(it) }
    awaitClose(stop)
}.buffer(Channel.CONFLATED)

abstract class FieldValue internal constructor() {
    private object ServerTimestamp : FieldValue()

    companion object {
        /** Replaced by the write's time when the write is applied. */
        @JvmStatic
        fun serverTimestamp(): FieldValue = ServerTimestamp
    }
}

enum class Source { DEFAULT, SERVER, CACHE }

enum class MetadataChanges { EXCLUDE, INCLUDE }

interface LocalCacheSettings

class PersistentCacheSettings private constructor() : LocalCacheSettings {
    class Builder internal constructor() {
        fun build(): PersistentCacheSettings = PersistentCacheSettings()
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}

class FirebaseFirestoreSettings private constructor(private val cacheSettings: LocalCacheSettings?) {
    class Builder {
        private var cacheSettings: LocalCacheSettings? = null

        fun setLocalCacheSettings(settings: LocalCacheSettings): Builder = apply { cacheSettings = settings }

        fun build(): FirebaseFirestoreSettings = FirebaseFirestoreSettings(cacheSettings)
    }
}
