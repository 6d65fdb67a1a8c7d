/*
 * Drives the client's Projects tab of MainActivity through Compose test tags. A client is signed
 * in before each test. Projects, files and invoices are seeded with that uid, then found in the
 * dashboard list by tag or text. The tests click and type as a user would, and the resulting
 * Firestore fields are polled until they change. File picking is answered in the picker's place
 * through Robolectric's activity shadow. Waits idle the main looper on every poll, so work that
 * hops back to the main thread can finish.
 */
package com.example.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.MainActivity
import com.example.TestSupport
import com.example.editedText
import com.example.data.model.ClientInvoice
import com.example.data.model.ClientProject
import com.example.data.model.ProjectFile
import com.example.data.model.ServiceRequest
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The Projects tab's jobs, driven through MainActivity with a signed-in client and seeded documents. */
@RunWith(AndroidJUnit4::class)
class DashboardJobsTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    private lateinit var uid: String

    @Before
    fun signIn() {
        uid = TestSupport.signIn().uid
    }

    /**
     * Adds the extra fields after the defaults, so a caller can also override userId or title. The
     * nanoTime id keeps each seeded project distinct.
     */
    private fun seedProject(vararg fields: Pair<String, Any?>): String {
        val id = "p-${System.nanoTime()}"
        TestSupport.seed("projects", id, mapOf("userId" to uid, "title" to "Brand Refresh") + fields)
        return id
    }

    private fun waitFor(condition: () -> Boolean) = composeRule.waitUntil(timeoutMillis = 10_000) {
        // Work that resumes on the main thread after a background step (the Drive mirror) runs only when
        // the main looper is idled, which waitUntil alone does not do.
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /** Waits until the dashboard list holds a node matching [matcher], then scrolls the node itself into view. */
    private fun find(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        // The lazy list only composes nodes near the viewport, so the list scrolls to the node
        // first. The node is then scrolled into full view before it is used.
        waitFor {
            runCatching { composeRule.onNodeWithTag("dashboard_list").performScrollToNode(matcher) }.isSuccess
        }
        return composeRule.onNode(matcher).performScrollTo()
    }

    private fun tag(tag: String) = find(hasTestTag(tag))

    private fun projectField(id: String, field: String): Any? = TestSupport.doc("projects", id).get(field)

    /**
     * The message text is compared exactly, and the check retries until it matches or the wait
     * times out.
     */
    private fun waitForMessage(text: String) = waitFor {
        runCatching { composeRule.onNodeWithTag("dashboard_action_message").assertTextEquals(text) }.isSuccess
    }

    /** Answers the system picker the screen just started with [file], as the picker app would. */
    private fun answerPicker(file: File) {
        val shadow = shadowOf(composeRule.activity)
        // Earlier started activities are skipped until the GET_CONTENT request is found. The
        // sequence ends at the first null, so first() throws if no such request was made.
        val request = generateSequence { shadow.nextStartedActivityForResult }
            .first { it.intent.action == Intent.ACTION_GET_CONTENT }
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        composeRule.waitForIdle()
    }

    @Test
    fun seededProjectShowsTitleStatusProgressAndMilestones() {
        val id = seedProject(
            "status" to "IN_REVIEW", "progressPercent" to 140L,
            "milestones" to listOf("Kickoff", "Design"), "completedMilestones" to listOf("Kickoff"),
        )
        tag("project_title_$id").assertTextEquals("Brand Refresh")
        // Progress is capped for display: 140 is shown as "100%".
        tag("project_status_$id").assertTextEquals("In Review • 100%")
        // Completed milestones are marked with ✓ and the rest with ○.
        find(hasText("✓ Kickoff"))
        find(hasText("○ Design"))
    }

    @Test
    fun feedbackLandsOnTheProject() {
        val id = seedProject()
        tag("feedback_input_$id").performTextInput("  Love the palette ")
        tag("feedback_send_$id").performClick()
        // The stored feedback is trimmed: "  Love the palette " is saved as "Love the palette".
        waitFor { projectField(id, "clientFeedback") == "Love the palette" }
    }

    @Test
    fun designStageRejectionNeedsANote() {
        val id = seedProject()
        tag("design_reject_$id").performClick()
        waitForMessage("Please describe the design changes needed before rejecting.")
        // The rejected click wrote nothing, and the field is still absent.
        assertEquals(null, projectField(id, "designApprovalStatus"))
        tag("design_note_$id").performTextInput("Darker logo please")
        tag("design_reject_$id").performClick()
        waitFor { projectField(id, "designApprovalStatus") == "REJECTED" }
        // The stage rejection note from this screen is stored in designReviewNote.
        assertEquals("Darker logo please", projectField(id, "designReviewNote"))
    }

    @Test
    fun sharedDesignFileApproved() {
        val projectId = seedProject()
        val fileId = "f-${System.nanoTime()}"
        TestSupport.seed(
            "project_files", fileId,
            mapOf(
                "userId" to uid, "projectId" to projectId, "title" to "Logo v2", "fileType" to "DESIGN",
                "uploadedByRole" to "ADMIN", "reviewStatus" to "PENDING_REVIEW",
            ),
        )
        // Approve buttons appear only for shared DESIGN files from the admin that are pending
        // review, which is what this seed provides.
        tag("file_approve_$fileId").performClick()
        waitFor { TestSupport.doc("project_files", fileId).getString("reviewStatus") == "APPROVED" }
    }

    @Test
    fun pickedFileUploadsAndOwnUploadDeletes() {
        val projectId = seedProject()
        val picked = File(composeRule.activity.cacheDir, "brief.txt").apply { writeText("Our brand brief") }
        tag("upload_project_$projectId").performClick()
        tag("upload_pick_button").performClick()
        answerPicker(picked)
        // The picked file's name appears among the pending attachments before it is submitted.
        find(hasText("brief.txt", substring = true))
        tag("upload_submit_button").performClick()
        lateinit var uploaded: ProjectFile
        waitFor {
            // The wait polls the query and keeps the first match in uploaded, so the later
            // assertions use that document.
            TestSupport.query("project_files", "userId", uid, ProjectFile::class.java).firstOrNull()
                ?.also { uploaded = it } != null
        }
        assertEquals(projectId, uploaded.projectId)
        assertEquals("CLIENT", uploaded.uploadedByRole)
        assertTrue(uploaded.fileUrl, uploaded.fileUrl.startsWith("https://"))

        tag("file_delete_${uploaded.id}").performClick()
        waitFor { !TestSupport.doc("project_files", uploaded.id).exists() }
    }

    @Test
    fun sentInvoicePaidWithReferenceTurnsPaymentSubmitted() {
        val id = "inv-${System.nanoTime()}"
        TestSupport.seed(
            "invoices", id,
            mapOf(
                "userId" to uid, "invoiceNumber" to "INV-7", "title" to "Website build",
                "amountLabel" to "15,000", "status" to "SENT",
            ),
        )
        tag("invoice_pay_toggle_$id").performClick()
        // Channel and reference are typed in, and submitting moves the invoice from SENT to
        // PAYMENT_SUBMITTED.
        tag("invoice_pay_${id}_channel").performTextInput("Bank transfer")
        tag("invoice_pay_${id}_reference").performTextInput("TX-4411")
        tag("invoice_pay_${id}_submit").performClick()
        waitFor { TestSupport.doc("invoices", id).getString("status") == "PAYMENT_SUBMITTED" }
        assertEquals("TX-4411", TestSupport.doc("invoices", id).getString("paymentReference"))
    }

    @Test
    fun installmentPaidCreatesPayInvoice() {
        val id = seedProject("paymentPlan" to "HALF_ADVANCE")
        tag("installment_toggle_$id").performClick()
        // The half_completion tag selects the HALF_COMPLETION stage, which the created invoice
        // records.
        tag("installment_stage_${id}_half_completion").performClick()
        tag("installment_amount_$id").performTextInput("7,500 PKR")
        tag("installment_${id}_reference").performTextInput("TX-9")
        tag("installment_${id}_submit").performClick()
        lateinit var invoice: ClientInvoice
        waitFor {
            TestSupport.query("invoices", "userId", uid, ClientInvoice::class.java).firstOrNull()
                ?.also { invoice = it } != null
        }
        // Installment payments create a new invoice numbered with the PAY- prefix, linked to the
        // project.
        assertTrue(invoice.invoiceNumber, invoice.invoiceNumber.startsWith("PAY-"))
        assertEquals(id, invoice.projectId)
        assertEquals("HALF_COMPLETION", invoice.installmentStage)
    }

    @Test
    fun newProjectFormValidatesPhoneThenCreatesProjectAndRequest() {
        tag("new_project_title").performTextInput("Shop Launch")
        tag("new_project_brief").performTextInput("An online shop for shoes")
        tag("new_project_submit").performClick()
        // The phone is checked only after title and brief are filled in, so this click hits the
        // phone rule.
        waitForMessage("Please enter your phone or WhatsApp number.")

        tag("new_project_phone").performTextInput("+92 300 0000000")
        tag("new_project_submit").performClick()
        waitFor { TestSupport.query("projects", "userId", uid, ClientProject::class.java).any { it.title == "Shop Launch" } }
        val requests = TestSupport.query("service_requests", "userId", uid, ServiceRequest::class.java)
        // No category was chosen, so the request carries the form's default category.
        assertEquals(listOf("Website Development"), requests.map { it.serviceCategory })
        waitFor { runCatching { composeRule.onNodeWithTag("receipt_email_button").assertExists() }.isSuccess }
        // On success the form clears its title field and shows the receipt email button.
        waitFor { composeRule.editedText("new_project_title").isEmpty() }
    }
}
