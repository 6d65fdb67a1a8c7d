package com.example

import androidx.compose.runtime.Composable
import com.example.ui.navigation.AppNavigation
import com.example.ui.theme.PortalTheme

/** The app's root: its theme around the navigation shell. */
@Composable
fun App() {
    PortalTheme {
        AppNavigation()
    }
}
