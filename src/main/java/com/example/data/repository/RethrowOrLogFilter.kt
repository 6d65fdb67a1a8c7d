package com.example.data.repository

import com.google.firebase.firestore.FirebaseFirestoreException

/** Matches only [FirebaseFirestoreException] instances; used as rethrowOrLog's filter. */
object RethrowOrLogFilter : (Any?) -> Boolean {
    /**
     * Null is not an instance, so it yields false.
     */
    override fun invoke(it: Any?): Boolean = it is FirebaseFirestoreException
}
