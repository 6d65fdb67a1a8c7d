/*
 * Refreshes the user's account data from the auth server and returns any failure instead of
 * throwing.
 */
package com.example.data.repository

import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.tasks.await

internal suspend fun reloadUserForSync(user: FirebaseUser): Result<Void?> = runCatching { user.reload().await() }
