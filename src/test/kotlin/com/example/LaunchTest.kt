/*
 * Checks the cold start. After signing out and letting the UI go idle, MainActivity must show the
 * login screen, found by its sign-in button text.
 */
package com.example

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheLoginScreenWhenNobodyIsSignedIn() {
        TestSupport.signOut()
        composeRule.waitForIdle()
        composeRule.onNodeWithText("Sign in with Google").assertExists()
    }
}
