/*
 * Turns a failed Firestore call into one JSON string holding the root error message, the operation
 * label, the path and the signed-in user's auth details. The string is logged at error level and
 * also returned to the caller.
 */
package com.example.data.firebase

import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.concurrent.CancellationException
import kotlin.sequences.generateSequence
import org.json.JSONArray
import org.json.JSONObject

fun handleFirestoreError(exception: Throwable, operationType: OperationType, path: String?): String {
    // Walks the cause chain and takes the first FirebaseFirestoreException; if there is none, it
    // takes the first link that is not a cancellation; if every link is a cancellation, it uses
    // the original exception.
    val relevantError = generateSequence(exception) { it.cause }.firstOrNull { it is FirebaseFirestoreException }
        ?: generateSequence(exception) { it.cause }
            .firstOrNull { it !is CancellationException }
        ?: exception

    // If FirebaseAuth cannot be obtained, the report is still built, just with no user.
    val currentUser = try { FirebaseAuth.getInstance().currentUser } catch (_: Exception) { null }
    
    val providerInfo = currentUser?.providerData?.map { info ->
        JSONObject().apply {
            put("providerId", info.providerId)
            put("email", info.email)
        }
    } ?: emptyList()
    
    val authInfo = JSONObject().apply {
        put("userId", currentUser?.uid)
        put("email", currentUser?.email)
        put("emailVerified", currentUser?.isEmailVerified)
        put("tenantId", currentUser?.tenantId)
        put("providerInfo", JSONArray(providerInfo))
    }

    val errorInfo = JSONObject().apply {
        put("error", relevantError.message ?: relevantError.toString())
        put("operationType", operationType.value)
        put("path", path)
        put("authInfo", authInfo)
    }

    val jsonString = errorInfo.toString()
    Log.e("FirestoreError", "Firestore Error: $jsonString")
    return jsonString
}
