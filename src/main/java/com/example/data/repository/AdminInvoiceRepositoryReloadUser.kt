/*
 * Refreshes the given Firebase user and wraps success or any thrown error in a Result.
 */
package com.example.data.repository

import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.tasks.await

private suspend fun reloadUser(user: FirebaseUser): Result<Void?> {
    return try {
        Result.success(user.reload().await())
    } catch (e: Throwable) {
        Result.failure(e)
    }
}
