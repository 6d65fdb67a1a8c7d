/*
 * Creates the notification channel before any UI is built, then turns on edge-to-edge drawing and
 * makes App the activity's whole Compose content.
 */
package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.example.notifications.ProjectNotificationHelper

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Ensure notification channel is created early
        ProjectNotificationHelper.ensureNotificationChannel(this)
        
        enableEdgeToEdge()
        setContent {
            App()
        }
    }
}
