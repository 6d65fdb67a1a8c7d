/*
 * Drives the Admin tab of MainActivity through Compose test tags. Each test seeds a client, a
 * project and an admins document, signs in as that admin and waits for the list to report an
 * online sync. It then clicks or scrolls and checks either the text shown or the Firestore
 * documents written. Tests that need an invoice draft fill the draft form and wait for its PDF
 * preview sheet first. Names and ids carry a nanoTime suffix so they match only this test's
 * documents.
 */
package com.example.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.example.MainActivity
import com.example.TestSupport
import com.example.data.model.ClientInvoice
import com.example.data.model.ProjectFile
import com.google.firebase.Timestamp
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Admin tab's jobs through MainActivity, signed in as an admin through an admins/{uid} document. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AdminJobsTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    /**
     * JUnit builds a new instance for each test method, so every test gets its own suffix and its
     * own client, project and admin ids.
     */
    private val n = System.nanoTime()
    private val clientUid = "client-$n"
    private val projectId = "project-$n"

    /**
     * Waits up to 10 seconds, then fails the test.
     */
    private fun waitFor(condition: () -> Boolean) = composeRule.waitUntil(timeoutMillis = 10_000, condition = condition)
    /**
     * Searches the unmerged tree so text inside merged rows or buttons still counts as shown.
     */
    private fun shown(matcher: SemanticsMatcher) =
        composeRule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** Seeds a client with one project, signs the admin in and opens the Admin tab. */
    private fun openAdminWithClientProject() {
        TestSupport.seed(
            "clients", clientUid, mapOf(
                "userId" to clientUid, "displayName" to "Client $n", "email" to "c$n@example.com",
                "companyName" to "Bakery $n", "phone" to "+92 300 $n", "status" to "APPROVED",
            )
        )
        TestSupport.seed(
            "projects", projectId, mapOf(
                "userId" to clientUid, "clientName" to "Client $n", "clientEmail" to "c$n@example.com",
                "title" to "Website $n", "serviceCategory" to "Web", "status" to "IN_REVIEW",
                "progressPercent" to 40L, "paymentPlan" to "HALF_ADVANCE",
            )
        )
        // The admins document keyed by the admin's uid is what grants the Admin tab, so it is
        // written before signing in.
        TestSupport.seed("admins", "admin-$n", mapOf("email" to "admin$n@example.com"))
        TestSupport.signIn(email = "admin$n@example.com", name = "Studio Admin", uid = "admin-$n")
        waitFor { shown(hasTestTag("nav_tab_admin")) }
        composeRule.onNodeWithTag("nav_tab_admin").performClick()
        waitFor { shown(hasTestTag("admin_portal_list")) }
        // Waiting for "Online" ensures the admin listeners have delivered data before tests look
        // for seeded rows.
        waitFor { shown(hasTestTag("admin_sync_state") and hasText("Online", substring = true)) }
    }

    /** Scrolls the admin list until [matcher] is composed (the lists hold every earlier test's data too). */
    private fun scrollTo(matcher: SemanticsMatcher) = waitFor {
        // performScrollToNode throws until the node can be found in the list, so the attempt is
        // retried inside waitFor.
        runCatching { composeRule.onNodeWithTag("admin_portal_list").performScrollToNode(matcher) }.isSuccess
    }

    /** Fills a draft for the seeded project and waits for its preview sheet. */
    private fun generateDraft(): String {
        val number = "INV-$n"
        scrollTo(hasTestTag("create_invoice_$projectId"))
        composeRule.onNodeWithTag("create_invoice_$projectId").performClick()
        composeRule.onNodeWithTag("draft_invoice_number").performScrollTo().performTextInput(number)
        composeRule.onNodeWithTag("draft_title").performScrollTo().performTextInput("Half advance")
        composeRule.onNodeWithTag("draft_amount").performScrollTo().performTextInput("25,000")
        composeRule.onNodeWithTag("generate_invoice_pdf_button").performClick()
        // The preview is recognised by the invoice number shown inside the preview sheet, for
        // example "#INV-123…" for number INV-123….
        waitFor { shown(hasText("#$number", substring = true) and hasAnyAncestor(hasTestTag("invoice_pdf_preview_sheet"))) }
        return number
    }

    @Test
    fun adminListsShowTheSeededClientProjectAndInvoice() {
        TestSupport.seed(
            "invoices", "invoice-$n", mapOf(
                "invoiceNumber" to "L-$n", "title" to "Logo $n", "userId" to clientUid, "projectId" to projectId,
                "clientName" to "Client $n", "amountLabel" to "9,000", "currency" to "USD", "status" to "SENT",
            )
        )
        openAdminWithClientProject()
        scrollTo(hasText("Company: Bakery $n • Phone: +92 300 $n"))
        // An APPROVED status is rendered as "Approved Verified Client".
        listOf("Client $n", "c$n@example.com", "Approved Verified Client").forEach { assertTrue(it, shown(hasText(it))) }
        scrollTo(hasText("Website $n"))
        // Status and progress are shown together: IN_REVIEW at 40 becomes "In Review • 40%".
        assertTrue(shown(hasText("In Review • 40%")))
        assertTrue(shown(hasText("Payment plan: Half Advance Payment (50% / 50%)")))
        scrollTo(hasText("#L-$n — Logo $n"))
        assertTrue(shown(hasText("9,000 USD")))
        // An invoice in SENT status is labelled "Awaiting Payment" on the admin list.
        assertTrue(shown(hasText("Awaiting Payment")))
    }

    @Test
    fun draftFromProjectPreviewsThePdfAndSendCreatesTheInvoiceAndItsFile() {
        openAdminWithClientProject()
        val number = generateDraft()
        composeRule.onNodeWithTag("send_pdf_to_client_button").performScrollTo().performClick()
        // The banner shows once both documents are written (the wait also lets the main looper run).
        waitFor { shown(hasTestTag("pdf_sent_confirmation_banner")) }
        val invoice = TestSupport.query("invoices", "userId", clientUid, ClientInvoice::class.java).single()
        assertEquals(number, invoice.invoiceNumber)
        assertEquals("SENT", invoice.status)
        // The draft is linked to a HALF_ADVANCE project, and the stored stage is HALF_START.
        assertEquals("HALF_START", invoice.installmentStage)
        assertTrue(invoice.invoiceFileUrl, invoice.invoiceFileUrl.startsWith("https://"))
        val file = TestSupport.query("project_files", "userId", clientUid, ProjectFile::class.java).single()
        assertEquals("INVOICE", file.fileType)
        // Sending writes both an invoice and a project file of type INVOICE, and both point at the
        // same uploaded PDF.
        assertEquals(invoice.invoiceFileUrl, file.fileUrl)
    }

    @Test
    fun downloadWritesThePdfToTheDocumentThePickerReturned() {
        openAdminWithClientProject()
        generateDraft()
        composeRule.onNodeWithTag("download_invoice_pdf_button").performScrollTo().performClick()
        val activity = shadowOf(composeRule.activity)
        // Download starts a create-document picker, and the test answers it in the picker's place
        // with a file Uri in the cache.
        val request = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        val target = File(composeRule.activity.cacheDir, "saved-$n.pdf")
        composeRule.runOnUiThread {
            activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
        }
        waitFor { shown(hasText("Downloaded Locally to Phone")) }
        val bytes = target.readBytes()
        // The saved file must begin with the PDF signature "%PDF", which shows real PDF bytes were
        // written to the returned document.
        assertArrayEquals("%PDF".toByteArray(), bytes.copyOf(4))
    }

    @Test
    fun submittedPaymentMarkedPaidTurnsPaidWithPaidAt() {
        val invoiceId = "paid-$n"
        TestSupport.seed(
            "invoices", invoiceId, mapOf(
                "invoiceNumber" to "P-$n", "title" to "Stage 1", "userId" to clientUid, "projectId" to projectId,
                "clientName" to "Client $n", "amountLabel" to "5,000", "status" to "PAYMENT_SUBMITTED",
            )
        )
        openAdminWithClientProject()
        scrollTo(hasTestTag("mark_paid_invoice_$invoiceId"))
        composeRule.onNodeWithTag("mark_paid_invoice_$invoiceId").performClick()
        scrollTo(hasText("Invoice marked as Paid & Verified."))
        assertEquals("PAID", TestSupport.doc("invoices", invoiceId).getString("status"))
        // Marking paid also stamps paidAt with a Firestore Timestamp.
        assertTrue(TestSupport.doc("invoices", invoiceId)["paidAt"] is Timestamp)
    }

    @Test
    fun revokedAdminOnTheAdminTabSeesOnlyTheAccessNotice() {
        openAdminWithClientProject()
        // Deleting the admins document revokes access while the tab is open.
        runBlocking { TestSupport.db().collection("admins").document("admin-$n").delete().await() }
        waitFor { shown(hasTestTag("admin_access_required")) }
        // After revocation, both the tab button and the admin list are gone, not just hidden
        // behind the notice.
        assertFalse(shown(hasTestTag("nav_tab_admin")) || shown(hasTestTag("admin_portal_list")))
    }
}
