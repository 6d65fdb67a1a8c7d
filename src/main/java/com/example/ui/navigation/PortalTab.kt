/*
 * Lists the portal's tabs, each pairing a navigation route string with a string resource for its
 * label and a filled icon for the selected state and an outlined icon for the unselected state.
 */
package com.example.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.DesignServices
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material.icons.outlined.AdminPanelSettings
import androidx.compose.material.icons.outlined.Dashboard
import androidx.compose.material.icons.outlined.DesignServices
import androidx.compose.material.icons.outlined.SupportAgent
import androidx.compose.ui.graphics.vector.ImageVector

import com.example.R

/**
 * Declaration order sets each entry's ordinal and the order of values(), so code that iterates the
 * tabs gets them in this order.
 */
enum class PortalTab(
    val route: String,
    val labelRes: Int,
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector
) {
    PROJECTS(
        route = "projects",
        labelRes = R.string.tab_projects,
        selectedIcon = Icons.Filled.Dashboard,
        unselectedIcon = Icons.Outlined.Dashboard
    ),
    SERVICES(
        route = "services",
        labelRes = R.string.tab_services,
        selectedIcon = Icons.Filled.DesignServices,
        unselectedIcon = Icons.Outlined.DesignServices
    ),
    /**
     * CHAT uses auto-mirrored icons, which flip in right-to-left layouts; the other tabs use plain
     * icons that never flip.
     */
    CHAT(
        route = "chat",
        labelRes = R.string.tab_chat,
        selectedIcon = Icons.AutoMirrored.Filled.Chat,
        unselectedIcon = Icons.AutoMirrored.Outlined.Chat
    ),
    SUPPORT(
        route = "support",
        labelRes = R.string.tab_support,
        selectedIcon = Icons.Filled.SupportAgent,
        unselectedIcon = Icons.Outlined.SupportAgent
    ),
    /**
     * ADMIN is an ordinary entry, and this enum has no field to hide it, so it appears whenever
     * all values are listed.
     */
    ADMIN(
        route = "admin",
        labelRes = R.string.tab_admin,
        selectedIcon = Icons.Filled.AdminPanelSettings,
        unselectedIcon = Icons.Outlined.AdminPanelSettings
    )
}
