/*
 * Starts the app the way a phone would and reports which screen it reaches. AppLauncher is a JUnit
 * test run under Robolectric with native graphics, so drawing the decor view yields real pixels
 * for the screenshot. StartApp.main runs it through JUnitCore, prints any failure traces, and
 * exits with 0 on success or 1 otherwise, so a calling script can tell the outcome.
 */
package com.example

import android.accounts.Account
import android.accounts.AccountManager
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.os.bundleOf
import com.example.stub.credentials.DISPLAY_NAME_KEY
import com.example.stub.credentials.GOOGLE_ACCOUNT_TYPE
import com.example.stub.drive.AppsScriptBridgeStub
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

/**
 * The README's start: launches MainActivity under Robolectric as a phone would, lets it settle, prints which screen
 * shows and writes a screenshot. With -Dstart.email=... (and -Dstart.name=...) that Google account is first added to
 * the device and "Sign in with Google" is tapped (the account picker's stand-in answers with it). The Drive bridge's stand-in runs meanwhile. Not a surefire test (its name does not end in Test).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    @Test
    fun launch() {
        AppsScriptBridgeStub.start()
        // Searches the unmerged tree, so text inside merged nodes such as buttons and tabs still
        // counts.
        fun shows(text: String) = composeRule.onAllNodesWithText(text, useUnmergedTree = true)
            .fetchSemanticsNodes().isNotEmpty()
        System.getProperty("start.email")?.takeIf { it.isNotBlank() }?.let { email ->
            val name = System.getProperty("start.name")?.takeIf { it.isNotBlank() } ?: email.substringBefore('@')
            AccountManager.get(composeRule.activity)
                .addAccountExplicitly(Account(email, GOOGLE_ACCOUNT_TYPE), null, bundleOf(DISPLAY_NAME_KEY to name))
            composeRule.waitForIdle()
            composeRule.onNodeWithText("Sign in with Google").performClick()
            // Throws after 10 seconds if the sign-in button is still there.
            composeRule.waitUntil(10_000) { !shows("Sign in with Google") }
        }
        composeRule.waitForIdle()
        // Advances the test clock two seconds between idle waits, so work scheduled within that
        // span has run before the screen is read.
        composeRule.mainClock.advanceTimeBy(2_000)
        composeRule.waitForIdle()
        // Reports Login screen if the sign-in text shows. Otherwise it lists the tab labels
        // present in that order, e.g. Portal, tabs: Projects, Services, Chat, Support.
        val screen = when {
            shows("Sign in with Google") -> "Login screen"
            else -> "Portal, tabs: " + listOf("Projects", "Services", "Chat", "Support", "Admin").filter(::shows)
                .joinToString(", ")
        }
        val view = composeRule.activity.window.decorView
        // coerceAtLeast(1) because createBitmap throws on a zero width or height, as a view that
        // has not been laid out would report.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val dir = File(System.getProperty("screenshot.dir") ?: "target/screenshots").apply { mkdirs() }
        val file = File(dir, "start-app.png")
        // PNG is lossless, so the quality value 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("App started; screen: $screen")
        println("Screenshot: ${file.absolutePath}")
        AppsScriptBridgeStub.stop()
    }
}

object StartApp {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(AppLauncher::class.java)
        result.failures.forEach { println(it.trace) }
        println("StartApp: ${if (result.wasSuccessful()) "OK" else "FAILED"}")
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}
