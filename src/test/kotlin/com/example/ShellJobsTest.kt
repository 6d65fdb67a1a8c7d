/*
 * Runs MainActivity under Robolectric and checks what the app shell shows as sign-in, navigation,
 * connectivity and project data change. Auth and Firestore work finishes asynchronously, so each
 * step polls with waitFor, which fails after ten seconds. Presence is checked with shown, which
 * answers false instead of throwing, so it works both inside waitFor and in assertFalse.
 * Server-side changes go through TestSupport, which writes and reads Firestore directly.
 */
package com.example

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.example.stub.credentials.GOOGLE_ACCOUNT_TYPE
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The shell's jobs through MainActivity: sign-in states, tabs, sign-out, the live-sync pill and alerts. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ShellJobsTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so it reads the activity the rule launched for the current test. System services
     * and AccountManager come from it.
     */
    private val context: Context get() = composeRule.activity

    private fun waitFor(condition: () -> Boolean) = composeRule.waitUntil(timeoutMillis = 10_000, condition = condition)
    private fun shown(matcher: SemanticsMatcher) = composeRule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    private fun tab(route: String) = hasTestTag("nav_tab_$route")
    /**
     * Matches only when the tagged pill shows that label, so waiting on it waits for the label to
     * change.
     */
    private fun pill(label: String) = hasTestTag("topbar_live_sync_pill") and hasText(label)

    @Test
    fun signedInClientGetsThePortalTabsWithoutAdminAndAPendingProfile() {
        val uid = TestSupport.signIn().uid
        waitFor { shown(tab("projects")) }
        listOf("services", "chat", "support").forEach { composeRule.onNodeWithTag("nav_tab_$it").assertExists() }
        assertFalse(shown(tab("admin")))
        composeRule.onNodeWithTag("app_title").assertExists()
        // Waits until the client document on the server reads PENDING.
        waitFor { TestSupport.doc("clients", uid).getString("status") == "PENDING" }
    }

    @Test
    fun signInWithGoogleUsesTheDevicesGoogleAccount() {
        TestSupport.signOut()
        // Added with no password or extras before the tap, so the sign-in has a Google-type
        // account on the device to use.
        AccountManager.get(context).addAccountExplicitly(Account("ada@example.com", GOOGLE_ACCOUNT_TYPE), null, null)
        composeRule.onNodeWithTag("google_sign_in_button").performClick()
        waitFor { shown(tab("projects")) }
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        waitFor { TestSupport.doc("clients", uid).exists() }
    }

    @Test
    fun signInWithoutAGoogleAccountShowsTheNoAccountMessage() {
        TestSupport.signOut()
        composeRule.onNodeWithTag("google_sign_in_button").performClick()
        // Signed out with no account added, so the tap must end in the login_error text. The
        // substring match allows more text around it.
        waitFor { shown(hasTestTag("login_error") and hasText("No Google account", substring = true)) }
    }

    @Test
    fun bootstrappedAdminEmailAlsoGetsTheAdminTab() {
        // Signs in with the e-mail the app treats as the admin, so the admin tab must appear.
        TestSupport.signIn(email = "info@studio.example", name = "Studio Admin")
        waitFor { shown(tab("admin")) }
    }

    @Test
    fun supportSignOutReturnsToTheLoginScreen() {
        TestSupport.signIn()
        waitFor { shown(tab("support")) }
        composeRule.onNodeWithTag("nav_tab_support").performClick()
        waitFor { shown(hasText("Sign out")) }
        // performScrollTo first, because the button sits at the bottom of the support screen's
        // scrolling column.
        composeRule.onNodeWithText("Sign out").performScrollTo().performClick()
        waitFor { shown(hasText("Sign in with Google")) }
        assertFalse(shown(tab("projects")))
    }

    @Test
    fun networkLossShowsOfflineAndItsReturnLiveSync() {
        TestSupport.signIn()
        waitFor { shown(pill("Live Sync")) }
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val network = connectivity.activeNetwork!!
        // Calls onLost on every registered callback without removing the network. onAvailable with
        // the same network then brings Live Sync back.
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(network) }
        waitFor { shown(pill("Offline")) }
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(network) }
        waitFor { shown(pill("Live Sync")) }
    }

    @Test
    fun aProjectStatusChangeOnTheServerPostsASystemNotificationAndThePreferenceIsSynced() {
        shadowOf(composeRule.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val uid = TestSupport.signIn().uid
        // progressPercent is a Long, matching the Long in ProjectSnapshotSignature.
        val project = mapOf("userId" to uid, "title" to "Bakery Website", "status" to "DISCOVERY", "progressPercent" to 0L)
        TestSupport.seed("projects", "p-$uid", project)
        // Waits until the first snapshot is on screen, so the status change below reaches the app
        // as a separate update.
        waitFor { shown(hasText("Bakery Website", substring = true)) }
        // Map plus map replaces status and progressPercent, and seed overwrites the whole document
        // with the result.
        TestSupport.seed("projects", "p-$uid", project + mapOf("status" to "IN_PROGRESS", "progressPercent" to 40L))
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        waitFor {
            notifications.allNotifications.any {
                it.extras.getString(Notification.EXTRA_TITLE).orEmpty().startsWith("Bakery Website")
            }
        }
        // No FCM server here: the token comes back null and the preference is stored all the same.
        waitFor { TestSupport.doc("clients", uid)["notificationsEnabled"] == true }
    }
}
