/*
 * Collects online/offline flags from a Boolean flow and passes each one to the portal view model
 * and, when present, the admin view model. On a true value, and only if notification permission is
 * granted, it also fetches the push token and hands it to the portal view model's
 * notification-state sync.
 */
package com.example.ui.navigation

import android.content.Context
import com.example.notifications.ProjectNotificationHelper
import com.example.ui.admin.AdminPortalViewModel
import com.example.ui.viewmodel.PortalViewModel
import kotlinx.coroutines.flow.FlowCollector

class OnlineStatusCollector(
    private val portalViewModel: PortalViewModel,
    private val adminViewModel: AdminPortalViewModel?,
    private val context: Context
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        portalViewModel.updateOnlineStatus(value)
        // The admin model is nullable, and a null one is skipped, so the portal model still gets
        // every status.
        adminViewModel?.updateOnlineStatus(value)

        // Once back online, re-sync the push token if notifications are allowed
        if (value) {
            if (ProjectNotificationHelper.hasNotificationPermission(context)) {
                ProjectNotificationHelper.fetchAndSyncFcmToken(context) { fcmToken ->
                    portalViewModel.syncNotificationState(fcmToken, true)
                }
            }
        }
    }
}
