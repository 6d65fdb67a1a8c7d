/*
 * Robolectric UI tests that drive MainActivity through Compose test tags and check both the screen
 * and the stored documents read back through TestSupport. Each test signs in first, and the
 * returned uid scopes every Firestore query, seeded document and view-model key that follows.
 * Navigation goes through openTab, which waits for the tab, clicks it, then waits for a tag from
 * the destination screen before any input is typed. Every wait goes through waitFor, which polls
 * its condition for up to ten seconds, so asynchronous writes and recompositions settle before
 * assertions run.
 */
package com.example.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.example.MainActivity
import com.example.TestSupport
import com.example.editedText
import com.example.data.model.ClientChatMessage
import com.example.data.model.ClientProject
import com.example.data.model.ServiceRequest
import com.example.ui.viewmodel.PortalViewModel
import com.google.firebase.Timestamp
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ServicesChatSupportTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    private fun waitFor(condition: () -> Boolean) = composeRule.waitUntil(timeoutMillis = 10_000, condition = condition)
    /**
     * Searches the merged tree, so a tag set on a clickable container still counts as shown.
     */
    private fun shown(tag: String) = composeRule.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Searches the unmerged tree with substring matching, so text inside merged buttons or cards
     * is found, and so is a longer message such as one starting with "Project submitted to".
     */
    private fun shownText(text: String) =
        composeRule.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    private fun openTab(route: String, readyTag: String) {
        // The navigation bar may not exist yet right after sign-in, so the tab is waited for
        // before it is clicked.
        waitFor { shown("nav_tab_$route") }
        composeRule.onNodeWithTag("nav_tab_$route").performClick()
        waitFor { shown(readyTag) }
    }

    @Test
    fun servicesTabListsTheCatalogAndATierFormSubmitsAProject() {
        val uid = TestSupport.signIn().uid
        openTab("services", "services_list")
        val list = composeRule.onNodeWithTag("services_list")
        // performScrollToNode fails when no child matches, so scrolling to each name checks that
        // all four catalog entries are in the lazy list, even those off-screen.
        listOf("Website Development", "Graphic Designing", "Meta Ads", "Social Media Management").forEach {
            list.performScrollToNode(hasText(it))
        }
        list.performScrollToNode(hasTestTag("tier_web_starter"))
        composeRule.onNodeWithTag("tier_web_starter").performClick()
        list.performScrollToNode(hasTestTag("project_title_field"))
        composeRule.onNodeWithTag("project_title_field").performTextInput("Bakery website")
        composeRule.onNodeWithTag("project_phone_field").performTextInput("+92 300 7654321")
        list.performScrollToNode(hasTestTag("project_brief_field"))
        composeRule.onNodeWithTag("project_brief_field").performTextInput("Menu, gallery and contact form")
        list.performScrollToNode(hasTestTag("project_submit_button"))
        // The extra performScrollTo brings the button fully into view, so the click lands on it
        // rather than at an off-screen position.
        composeRule.onNodeWithTag("project_submit_button").performScrollTo().performClick()

        waitFor { shownText("Project submitted to") }
        // single() throws unless exactly one project exists for this uid, so a double submission
        // also fails the test.
        val project = TestSupport.query("projects", "userId", uid, ClientProject::class.java).single()
        assertEquals("Bakery website", project.title)
        assertEquals(1, TestSupport.query("service_requests", "userId", uid, ServiceRequest::class.java).size)
        composeRule.onNodeWithTag("receipt_email_button").assertExists()
        // The form is cleared only after a successful submit, so an empty title field confirms
        // that the reset happened.
        waitFor { composeRule.editedText("project_title_field").isEmpty() }
    }

    @Test
    fun chatSendsAMessageAndRejectsAnEmptyOne() {
        val uid = TestSupport.signIn().uid
        openTab("chat", "chat_message_field")
        composeRule.onNodeWithTag("chat_message_field").performTextInput("Hello team")
        composeRule.onNodeWithTag("chat_send_button").performClick()
        waitFor { shownText("Hello team") && shown("chat_message_client") }
        assertEquals(
            "Hello team",
            TestSupport.query("client_chats", "userId", uid, ClientChatMessage::class.java).single().message
        )

        // The field is expected to be empty again after the first send, so this click tests the
        // empty-message rejection.
        composeRule.onNodeWithTag("chat_send_button").performClick()
        waitFor { shownText("Please enter a message before sending.") }
    }

    @Test
    fun unreadAdminMessageShowsTheBadgeAndOpeningChatMarksItRead() {
        val uid = TestSupport.signIn().uid
        TestSupport.seed(
            "client_chats", "admin-$uid", mapOf(
                "userId" to uid, "senderRole" to "ADMIN", "senderName" to "Agency Team",
                "message" to "Your draft is ready", "readByClient" to false, "readByAdmin" to true,
                "createdAt" to Timestamp.now(), "updatedAt" to Timestamp.now()
            )
        )
        waitFor { shown("nav_tab_chat") }
        // The tab's badge shows this count; NavigationBarItem clears its icon's semantics, so it is read here.
        val portal = ViewModelProvider(composeRule.activity)[uid, PortalViewModel::class.java]
        waitFor { portal.unreadAdminChatCount.value == 1 }

        openTab("chat", "chat_message_admin")
        // Merely opening the chat tab must set readByClient on the seeded admin message; the badge
        // count then drops to zero.
        waitFor { TestSupport.doc("client_chats", "admin-$uid")["readByClient"] == true }
        waitFor { portal.unreadAdminChatCount.value == 0 }
    }

    @Test
    fun supportSavesContactDetailsAndShowsTheLengthError() {
        val uid = TestSupport.signIn().uid
        // The clients document appears only after sign-in work finishes; waiting for it keeps the
        // save below from racing its creation.
        waitFor { TestSupport.doc("clients", uid).exists() }
        openTab("support", "support_company_field")
        composeRule.waitForIdle()
        composeRule.onNodeWithTag("support_company_field").performTextReplacement("Acme Studio")
        composeRule.onNodeWithTag("support_phone_field").performTextReplacement("+92 311 1112223")
        composeRule.onNodeWithTag("support_save_button").performScrollTo().performClick()
        waitFor { TestSupport.doc("clients", uid).getString("companyName") == "Acme Studio" }
        assertEquals("+92 311 1112223", TestSupport.doc("clients", uid).getString("phone"))
        waitFor { shownText("Client contact details updated.") }

        // 121 characters is one over the 120-character limit named in the expected error.
        composeRule.onNodeWithTag("support_company_field").performScrollTo().performTextReplacement("x".repeat(121))
        composeRule.onNodeWithTag("support_save_button").performScrollTo().performClick()
        waitFor { shownText("Company name must be 120 characters or less.") }
    }
}
