// Local in-memory stand-in for the Firebase Cloud Firestore SDK (the real SDK is not available here): snapshots of
// the in-memory store, their mapping into model classes, the model annotations and the Firestore exception.
package com.google.firebase.firestore

import com.google.firebase.FirebaseException
import java.lang.reflect.Modifier

/** Writes are applied at once by the in-memory server: nothing is pending and nothing comes from a cache. */
class SnapshotMetadata internal constructor() {
    val isFromCache: Boolean get() = false

    fun hasPendingWrites(): Boolean = false
}

class DocumentSnapshot internal constructor(val reference: DocumentReference, val data: Map<String, Any?>?) {
    enum class ServerTimestampBehavior { NONE, ESTIMATE, PREVIOUS }

    val id: String get() = reference.id

    val metadata: SnapshotMetadata = SnapshotMetadata()

    fun exists(): Boolean = data != null

    operator fun get(field: String): Any? = data?.get(field)

    fun getString(field: String): String? = get(field) as String?

    /** Server timestamps are stored as the write's time, so every behaviour reads the same value. */
    fun <T> toObject(valueType: Class<T>, serverTimestampBehavior: ServerTimestampBehavior = ServerTimestampBehavior.NONE): T? =
        data?.let { mapToObject(valueType, id, it) }
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    val metadata: SnapshotMetadata = SnapshotMetadata()

    val isEmpty: Boolean get() = documents.isEmpty()

    fun size(): Int = documents.size

    fun <T> toObjects(clazz: Class<T>, serverTimestampBehavior: DocumentSnapshot.ServerTimestampBehavior = DocumentSnapshot.ServerTimestampBehavior.NONE): List<T> =
        documents.map { it.toObject(clazz, serverTimestampBehavior)!! }
}

/**
 * The class's no-argument constructor, then each stored field into the instance field of that name (Kotlin `val`s
 * included), numbers converted to the field's type, enums from their name, the document id into the
 * [DocumentId] field; stored fields without a matching field are ignored.
 */
private fun <T> mapToObject(type: Class<T>, id: String, data: Map<String, Any?>): T {
    val instance = type.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
    generateSequence<Class<*>>(type) { it.superclass }.takeWhile { it != Any::class.java }.forEach { cls ->
        for (field in cls.declaredFields) {
            if (Modifier.isStatic(field.modifiers) || field.isSynthetic) continue
            val value = when {
                field.isAnnotationPresent(DocumentId::class.java) -> id
                data.containsKey(field.name) -> data[field.name]
                else -> continue
            }
            if (value == null && field.type.isPrimitive) continue
            field.isAccessible = true
            field.set(instance, value?.let { convert(it, field.type, field.name, type) })
        }
    }
    return instance
}

private fun convert(value: Any, target: Class<*>, name: String, owner: Class<*>): Any =
    when (target.kotlin.javaObjectType) {
        java.lang.Long::class.java -> (value as? Number)?.toLong()
        // A Long outside the Int range is silently truncated here, where the real mapper rejects
        // it with an out-of-range error.
        java.lang.Integer::class.java -> (value as? Number)?.toInt()
        java.lang.Double::class.java -> (value as? Number)?.toDouble()
        java.lang.Float::class.java -> (value as? Number)?.toFloat()
        java.lang.Boolean::class.java -> value as? Boolean
        else -> when {
            target.isEnum -> target.enumConstants?.firstOrNull { (it as Enum<*>).name == value }
            target.isInstance(value) -> value
            else -> null
        }
    } ?: throw RuntimeException(
        "Could not deserialize object. Failed to convert value of type ${value.javaClass.name} to ${target.simpleName} " +
            "(found in field '$name' of ${owner.name})"
    )

/** Marks the property that receives the document id. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class DocumentId

/** Marks a timestamp the server fills; the stored value is read like any other. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class ServerTimestamp

/** Stored fields without a matching property are ignored (always the case in this stand-in). */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class IgnoreExtraProperties

class FirebaseFirestoreException(detailMessage: String, val code: Code) : FirebaseException(detailMessage) {
    enum class Code {
        OK, CANCELLED, UNKNOWN, INVALID_ARGUMENT, DEADLINE_EXCEEDED, NOT_FOUND, ALREADY_EXISTS, PERMISSION_DENIED,
        RESOURCE_EXHAUSTED, FAILED_PRECONDITION, ABORTED, OUT_OF_RANGE, UNIMPLEMENTED, INTERNAL, UNAVAILABLE,
        DATA_LOSS, UNAUTHENTICATED
    }
}
