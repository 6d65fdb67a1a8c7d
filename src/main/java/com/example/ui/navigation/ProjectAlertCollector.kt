package com.example.ui.navigation

import android.content.Context
import com.example.notifications.ProjectNotificationHelper
import com.example.ui.viewmodel.ProjectStatusAlertEvent
import kotlinx.coroutines.flow.FlowCollector

class ProjectAlertCollector(
    private val context: Context
) : FlowCollector<ProjectStatusAlertEvent> {
    /**
     * Every event posts one notification with the event's title and message, and its projectId is
     * passed along.
     */
    override suspend fun emit(value: ProjectStatusAlertEvent) {
        ProjectNotificationHelper.showProjectUpdateNotification(
            context = context,
            title = value.title,
            message = value.message,
            projectId = value.projectId
        )
    }
}
