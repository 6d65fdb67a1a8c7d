package com.example.data.repository

import com.example.data.firebase.OperationType
import com.example.data.firebase.handleFirestoreError
import com.example.data.remote.DriveSyncResult
import com.example.data.remote.GoogleDriveSyncService
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

class PortalRepository(
    auth: FirebaseAuth = FirebaseAuth.getInstance()
) {
    private val auth: FirebaseAuth = auth

    // Mirrors a record to Google Drive, bounding the upload by an 8 second timeout.
    // When the Drive bridge is not configured, or the upload times out,
    // falls back to Firebase Storage.
    private suspend fun mirrorRecordSafely(
        clientEmail: String,
        projectId: String,
        projectTitle: String,
        category: String,
        fileName: String,
        recordContent: String
    ): DriveSyncResult {
        if (!GoogleDriveSyncService.isDriveBridgeConfigured()) {
            return DriveSyncResult(
                isSynced = false,
                location = "FIREBASE_STORAGE"
            )
        }

        // On timeout the block is cancelled and null falls through to the Storage result below.
        val result = withTimeoutOrNull(8000L) {
            mirrorRecordBlock(
                clientEmail = clientEmail,
                projectId = projectId,
                projectTitle = projectTitle,
                category = category,
                fileName = fileName,
                recordContent = recordContent
            )
        }

        return result ?: DriveSyncResult(
            isSynced = false,
            location = "FIREBASE_STORAGE"
        )
    }

    /**
     * Every path throws, so callers can use this as an expression.
     */
    internal fun rethrowOrLog(error: Throwable, operationType: OperationType, path: String, uid: String): Nothing {
        // Walks the cause chain so a wrapped Firestore error is still found; the first match wins.
        val cause = generateSequence(error) { it.cause }
            .filterIsInstance<FirebaseFirestoreException>()
            .firstOrNull()

        // Preserve cancellation semantics and re-throw non-Firestore-specific cancellation explicitly
        if (cause == null && error is CancellationException) {
            throw error
        }

        // Without a Firestore cause, a non-Exception Throwable such as an Error is never logged
        // but is still thrown.
        val exceptionToLog = cause ?: (error as? Exception)

        if (exceptionToLog != null) {
            // Only log when the given uid belongs to the signed-in user; the error is re-thrown regardless.
            if (auth.currentUser?.uid == uid) {
                handleFirestoreError(exceptionToLog, operationType, path)
            }
        }
        // Throws the original error, not the extracted cause, so callers keep the full chain.
        throw error
    }
}
