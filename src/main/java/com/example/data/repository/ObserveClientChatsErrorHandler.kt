/*
 * Rethrows or logs a failed client chats listing, tagged as a LIST operation on the given path and
 * user.
 */
package com.example.data.repository

import com.example.data.firebase.OperationType

private fun PortalRepository.rethrowClientChatsError(error: Throwable, path: String, uid: String): Nothing {
    rethrowOrLog(
        error,
        OperationType.LIST,
        path,
        uid
    )
}
