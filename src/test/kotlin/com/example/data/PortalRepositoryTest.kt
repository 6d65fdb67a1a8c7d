/*
 * Exercises PortalRepository's client jobs end to end. Each test signs a user in through
 * TestSupport, calls one repository method, then reads the written Firestore documents back to
 * check the stored fields. Failed validation comes back as a failed Result whose message is the
 * user-facing text, so tests compare those messages through error(). Successes are unwrapped with
 * getOrThrow, so any unexpected failure throws and fails the test. Seeded document ids embed the
 * signed-in uid so that queries filtered on userId find exactly this test's data.
 */
package com.example.data

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.example.TestSupport
import com.example.data.firebase.FirestoreProvider
import com.example.data.model.ClientChatMessage
import com.example.data.model.ClientInvoice
import com.example.data.model.ClientProject
import com.example.data.model.InstallmentStage
import com.example.data.model.PaymentPlanOption
import com.example.data.model.PendingUploadAttachment
import com.example.data.model.ProjectFile
import com.example.data.model.ProjectFileType
import com.example.data.model.UploadProgressState
import com.example.data.repository.PortalRepository
import com.google.firebase.Timestamp
import com.google.firebase.storage.FirebaseStorage
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules of the client jobs, through the real repository on the Firebase stand-ins. */
@RunWith(RobolectricTestRunner::class)
class PortalRepositoryTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private lateinit var repo: PortalRepository

    @Before
    fun setUp() {
        // A fresh repository is built before every test, so no state held inside the repository
        // carries over from one test to the next.
        repo = PortalRepository(FirestoreProvider.getInstance(context), appContext = context)
    }

    /**
     * Returns null for a successful Result, so an assertEquals against a message string fails
     * whenever validation unexpectedly passes.
     */
    private fun Result<*>.error() = exceptionOrNull()?.message

    private fun attachment(name: String, size: Int = 2048): PendingUploadAttachment {
        val file = File(context.cacheDir, name).apply { writeBytes(ByteArray(size) { it.toByte() }) }
        return PendingUploadAttachment(Uri.fromFile(file), name, "application/pdf", "PDF", size.toLong(), "2.0 KB")
    }

    @Test
    fun submitNewProject_validatesThenBatchesProjectAndRequest() = runBlocking {
        // Signing in comes first because the repository stamps the current user's uid onto what it
        // writes, which the later assertions compare against.
        val uid = TestSupport.signIn().uid
        suspend fun submit(title: String, phone: String, brief: String) = repo.submitNewProject(
            "Ada", "ada@example.com", "Ada Co", phone, title, "Branding", "Starter", "PKR 10,000", brief,
            PaymentPlanOption.HALF_ADVANCE
        )
        // Each check is made after trimming. " A " becomes "A", which is one character and under
        // the two-character minimum. A phone of blanks counts as empty. " abc " becomes three
        // characters, under the five-character minimum for the brief.
        assertEquals("Please enter a project title (at least 2 characters).", submit(" A ", "1", "Logo work").error())
        assertEquals("Please enter your phone or WhatsApp number.", submit("Logo", "  ", "Logo work").error())
        assertEquals("Please describe your project requirements (at least 5 characters).", submit("Logo", "1", " abc ").error())

        // On success the Result carries the pair of new document ids, project first and service
        // request second, and both are written together.
        val (projectId, requestId) = submit("  Logo refresh ", "0300 1234567", "New logo and palette").getOrThrow()
        val project = TestSupport.doc("projects", projectId)
        assertEquals(uid, project.getString("userId"))
        assertEquals("Logo refresh", project.getString("title"))
        assertEquals("DISCOVERY", project.getString("status"))
        assertEquals("HALF_ADVANCE", project.getString("paymentPlan"))
        // The stored package name joins the package and the price label as "package (price)".
        assertEquals("Starter (PKR 10,000)", project.getString("packageName"))
        val request = TestSupport.doc("service_requests", requestId)
        assertEquals(uid, request.getString("userId"))
        // The request brief is prefixed with the trimmed title in brackets, so the request can be
        // matched to its project when read on its own.
        assertEquals("[Logo refresh] New logo and palette", request.getString("projectBrief"))
        assertEquals("0300 1234567", request.getString("phone"))
        assertEquals("PENDING", request.getString("status"))
    }

    @Test
    fun chat_sendTrimsAndLimits_thenAdminMessagesAreMarkedRead() = runBlocking {
        val user = TestSupport.signIn(name = "Chat Client")
        assertEquals("Please enter a message before sending.", repo.sendClientChatMessage("", "", "p1", "Site", "   ").error())
        // The limit is applied after trimming: 2001 characters is one over. The next send is "  "
        // + 2000 characters + "\n", which trims to exactly 2000 and passes.
        assertEquals("Message must be 2,000 characters or fewer.", repo.sendClientChatMessage("", "", "p1", "Site", "x".repeat(2001)).error())
        // Blank client name and email arguments fall back to the signed-in user's display name and
        // email, and the project id " p1 " is trimmed to "p1".
        val id = repo.sendClientChatMessage(" ", "", " p1 ", "Site", "  " + "y".repeat(2000) + "\n").getOrThrow()
        val sent = TestSupport.doc("client_chats", id)
        assertEquals("y".repeat(2000), sent.getString("message"))
        assertEquals("Chat Client", sent.getString("clientName"))
        assertEquals(user.email, sent.getString("clientEmail"))
        assertEquals("p1", sent.getString("projectId"))
        assertEquals(false, sent["readByAdmin"])

        listOf("a1", "a2").forEach {
            // Two unread ADMIN messages are seeded directly, since the client send path only
            // writes client messages.
            TestSupport.seed("client_chats", "$it-${user.uid}", mapOf("userId" to user.uid, "senderRole" to "ADMIN", "message" to "Hi", "readByClient" to false))
        }
        val messages = TestSupport.query("client_chats", "userId", user.uid, ClientChatMessage::class.java)
        // The returned count is the number of admin messages flipped to read: two here. A second
        // query then confirms that none is still unread by the client.
        assertEquals(2, repo.markAdminMessagesAsRead(messages).getOrThrow())
        assertTrue(TestSupport.query("client_chats", "userId", user.uid, ClientChatMessage::class.java).none { it.isUnreadByClient })
    }

    @Test
    fun uploadProjectFiles_writesDocumentsEndsIdle_andOwnUploadCanBeDeleted() = runBlocking {
        val uid = TestSupport.signIn().uid
        val progress = mutableListOf<UploadProgressState>()
        // An empty attachment list is rejected before any upload begins.
        assertEquals("Please pick at least one file to upload.",
            repo.uploadProjectFiles("p1", "Site", emptyList(), ProjectFileType.DOCUMENT, "", progress::add).error())

        // INVOICE is requested, yet the stored type below is DOCUMENT, so a client upload is saved
        // as a document whatever type is asked for. The description " Draft " is stored trimmed.
        val count = repo.uploadProjectFiles("p1", "Site", listOf(attachment("brief notes.pdf")), ProjectFileType.INVOICE, " Draft ", progress::add)
        assertEquals(1, count.getOrThrow())
        val file = TestSupport.query("project_files", "userId", uid, ProjectFile::class.java).single()
        assertEquals("DOCUMENT", file.fileType)
        assertEquals("brief notes.pdf", file.title)
        assertEquals("CLIENT", file.uploadedByRole)
        assertEquals("PENDING_REVIEW", file.reviewStatus)
        assertEquals("Draft", file.description)
        assertEquals(2048L, file.fileSizeBytes)
        // fileUrl is the Storage download URL, which is why deleting needs it as well as the
        // document id.
        assertTrue(file.fileUrl.startsWith("https://firebasestorage.googleapis.com/"))
        assertTrue(progress.any { it.isUploading && it.currentFileName == "brief notes.pdf" && it.totalCount == 1 })
        // Progress must end with a non-uploading state, or the screen would keep showing an upload
        // in flight.
        assertFalse(progress.last().isUploading)

        repo.deleteClientUploadedFile(file.id, file.fileUrl).getOrThrow()
        assertFalse(TestSupport.doc("project_files", file.id).exists())
        // The object is gone from Storage too: asking its reference for a download URL now fails.
        assertTrue(runCatching { FirebaseStorage.getInstance().getReferenceFromUrl(file.fileUrl).downloadUrl.await() }.isFailure)
    }

    @Test
    fun payments_needReferenceOrReceipt_andStageGivesPlanKey() = runBlocking {
        val uid = TestSupport.signIn().uid
        TestSupport.seed("invoices", "inv-$uid", mapOf("userId" to uid, "invoiceNumber" to "INV-7", "title" to "Deposit", "status" to "SENT"))
        val invoice = TestSupport.query("invoices", "userId", uid, ClientInvoice::class.java).single()
        val missing = "Please enter a transaction reference ID or attach a payment receipt."
        // With no reference and no receipt the payment is refused. A reference of spaces counts as
        // none.
        assertEquals(missing, repo.submitPaymentForExistingInvoice(invoice, "", "   ", "", null).error())
        // The blank channel " " falls back to "Bank Transfer", and " TX-991 " is stored trimmed.
        repo.submitPaymentForExistingInvoice(invoice, " ", " TX-991 ", " paid today ", null).getOrThrow()
        val paid = TestSupport.doc("invoices", invoice.id)
        assertEquals("PAYMENT_SUBMITTED", paid.getString("status"))
        assertEquals("TX-991", paid.getString("paymentReference"))
        assertEquals("Bank Transfer", paid.getString("paymentChannel"))

        val project = ClientProject(id = "proj-$uid", title = "Shop")
        assertEquals(missing, repo.createClientPaymentInvoice(project, InstallmentStage.HALF_START, "5,000", "", "", "", null).error())
        // A receipt attachment alone satisfies the reference-or-receipt rule. The receipt is
        // uploaded and its URL stored as paymentReceiptUrl.
        val id = repo.createClientPaymentInvoice(project, InstallmentStage.HALF_START, "5,000", "", "", "", attachment("receipt.pdf")).getOrThrow()
        val created = TestSupport.doc("invoices", id)
        // The invoice number is derived from the new document id. For an id starting "ab12cd…" it
        // would be "PAY-AB12CD".
        assertEquals("PAY-" + id.take(6).uppercase(), created.getString("invoiceNumber"))
        // The plan key comes from the installment stage: HALF_START belongs to HALF_ADVANCE.
        assertEquals("HALF_ADVANCE", created.getString("paymentPlan"))
        assertEquals("Shop — ${InstallmentStage.HALF_START.label}", created.getString("title"))
        assertEquals("PAYMENT_SUBMITTED", created.getString("status"))
        assertTrue(created.getString("paymentReceiptUrl")!!.startsWith("https://"))
    }

    @Test
    fun designReviews_rejectionNeedsNote_andFeedbackIsPrefixed() = runBlocking {
        val uid = TestSupport.signIn().uid
        TestSupport.seed("project_files", "df-$uid", mapOf("userId" to uid, "title" to "Logo v1"))
        TestSupport.seed("projects", "dp-$uid", mapOf("userId" to uid, "title" to "Logo"))
        // Rejecting a shared design file needs a non-blank note, and "  " counts as blank.
        assertEquals("Please provide revision notes explaining why you are rejecting this design.",
            repo.reviewDesignFile("df-$uid", false, "  ").error())
        repo.reviewDesignFile("df-$uid", false, " Bigger type ").getOrThrow()
        assertEquals("REJECTED", TestSupport.doc("project_files", "df-$uid").getString("reviewStatus"))
        assertEquals("Bigger type", TestSupport.doc("project_files", "df-$uid").getString("reviewNote"))

        assertEquals("Please describe the design changes needed before rejecting.",
            repo.reviewProjectDesignStage("dp-$uid", false, "").error())
        repo.reviewProjectDesignStage("dp-$uid", false, "More contrast").getOrThrow()
        assertEquals("REJECTED", TestSupport.doc("projects", "dp-$uid").getString("designApprovalStatus"))
        // The project-stage review stores its note in clientFeedback, prefixed with the decision.
        assertEquals("[Design Rejected] More contrast", TestSupport.doc("projects", "dp-$uid").getString("clientFeedback"))
        // Accepting with an empty note stores the default "Approved by client." under the accepted
        // prefix.
        repo.reviewProjectDesignStage("dp-$uid", true, "").getOrThrow()
        assertEquals("ACCEPTED", TestSupport.doc("projects", "dp-$uid").getString("designApprovalStatus"))
        assertEquals("[Design Accepted] Approved by client.", TestSupport.doc("projects", "dp-$uid").getString("clientFeedback"))
    }

    @Test
    fun profileSync_createsThenUpdates_andContactInfoHasLimits() = runBlocking {
        val user = TestSupport.signIn(name = "Grace Client")
        val uid = user.uid
        // The first sync creates the client document with PENDING status and the display name and
        // email of the signed-in user.
        repo.syncClientProfileOnSignIn(forceTimestampUpdate = false).getOrThrow()
        val created = TestSupport.doc("clients", uid)
        assertEquals("PENDING", created.getString("status"))
        assertEquals("Grace Client", created.getString("displayName"))
        assertEquals(user.email, created.getString("email"))

        // The document is changed behind the repository's back to check which fields a later sync
        // overwrites and which it keeps.
        TestSupport.db().collection("clients").document(uid).update(mapOf("displayName" to "Old", "status" to "APPROVED")).await()
        repo.syncClientProfileOnSignIn(forceTimestampUpdate = false).getOrThrow()
        val updated = TestSupport.doc("clients", uid)
        // A repeat sync restores displayName from the signed-in user but leaves status and
        // createdAt untouched, so an approval made elsewhere survives sign-in.
        assertEquals("Grace Client", updated.getString("displayName"))
        assertEquals("APPROVED", updated.getString("status"))
        assertEquals(created["createdAt"], updated["createdAt"])

        // The limits are 120 characters for company name and 40 for phone: 121 and 41 characters
        // are each one over.
        assertEquals("Company name must be 120 characters or less.", repo.updateClientContactInfo(uid, "c".repeat(121), "1").error())
        assertEquals("Phone number must be 40 characters or less.", repo.updateClientContactInfo(uid, "Co", "9".repeat(41)).error())
        // Updating another uid's contact info fails.
        assertTrue(repo.updateClientContactInfo("someone-else", "Co", "1").isFailure)
        repo.updateClientContactInfo(uid, "  Acme  ", " +92 300 ").getOrThrow()
        val contact = TestSupport.doc("clients", uid)
        assertEquals("Acme", contact.getString("companyName"))
        assertEquals("+92 300", contact.getString("phone"))
        // Updating contact info leaves the approval status alone.
        assertEquals("APPROVED", contact.getString("status"))
    }

    @Test
    fun observeInvoices_dropsDraftsAndListsNewestFirst() = runBlocking {
        val uid = TestSupport.signIn().uid
        // One invoice has only updatedAt and another only createdAt, so ordering must take
        // whichever timestamp is present.
        TestSupport.seed("invoices", "old-$uid", mapOf("userId" to uid, "status" to "SENT", "updatedAt" to Timestamp(1_000, 0)))
        TestSupport.seed("invoices", "new-$uid", mapOf("userId" to uid, "status" to "PAID", "createdAt" to Timestamp(3_000, 0)))
        TestSupport.seed("invoices", "draft-$uid", mapOf("userId" to uid, "status" to "DRAFT", "updatedAt" to Timestamp(5_000, 0)))
        // The DRAFT is dropped even though its timestamp is the newest (5000). The rest sort
        // descending: createdAt 3000 comes before updatedAt 1000.
        assertEquals(listOf("new-$uid", "old-$uid"), repo.observeInvoices(uid).first().map { it.id })
    }
}
