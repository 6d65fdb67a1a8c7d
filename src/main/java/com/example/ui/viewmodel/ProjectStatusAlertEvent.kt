package com.example.ui.viewmodel

/** A change on one of the client's projects, posted as a system notification. */
data class ProjectStatusAlertEvent(
    val projectId: String,
    val title: String,
    val message: String
)
