/*
 * Returns the Firestore client for the database id kept in string resources, and turns on the
 * persistent local cache on the first call. A process-wide flag limits the settings to one
 * attempt, and the client is returned whether or not that attempt succeeds.
 */
package com.example.data.firebase

import android.content.Context
import android.util.Log
import com.example.R
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.google.firebase.firestore.PersistentCacheSettings
import java.util.concurrent.atomic.AtomicBoolean

object FirestoreProvider {
    private const val TAG = "FirestoreProvider"
    private val settingsApplied = AtomicBoolean(false)

    fun getInstance(context: Context): FirebaseFirestore {
        val appContext = context.applicationContext
        val databaseId = appContext.getString(R.string.firestore_database_id)
        val firestore = FirebaseFirestore.getInstance(databaseId)

        // The flag is flipped before the attempt, so a failed attempt is never retried.
        if (settingsApplied.compareAndSet(false, true)) {
            runCatching {
                firestore.firestoreSettings = FirebaseFirestoreSettings.Builder()
                    .setLocalCacheSettings(PersistentCacheSettings.newBuilder().build())
                    .build()
            }.onFailure { error ->
                // If the settings could not be applied, the existing client is still returned.
                Log.d(TAG, "Firestore persistent cache already active or skipped: ${error.message}")
            }
        }

        return firestore
    }
}
