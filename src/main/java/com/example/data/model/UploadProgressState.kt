/*
 * Snapshot of a multi-file upload; the defaults describe an idle state with nothing queued.
 */
package com.example.data.model

data class UploadProgressState(
    val isUploading: Boolean = false,
    val currentFileName: String = "",
    val currentIndex: Int = 0,
    val totalCount: Int = 0,
    val currentFilePercent: Int = 0
)
