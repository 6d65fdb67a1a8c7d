package com.example.ui.viewmodel

/** The fields of a project whose change is worth an alert; compared between snapshots. */
data class ProjectSnapshotSignature(
    val status: String,
    val progressPercent: Long,
    val currentMilestone: String,
    val latestUpdate: String
)
