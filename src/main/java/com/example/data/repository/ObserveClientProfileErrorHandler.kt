/*
 * Rethrows or logs a failed client profile read, tagged as a GET operation on the given path and
 * user.
 */
package com.example.data.repository

import com.example.data.firebase.OperationType

private fun PortalRepository.rethrowClientProfileError(error: Throwable, path: String, uid: String): Nothing {
    rethrowOrLog(
        error,
        OperationType.GET,
        path,
        uid
    )
}
