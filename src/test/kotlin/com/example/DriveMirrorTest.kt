/*
 * Tests that uploaded files and new project briefs reach Google Drive through the Apps Script
 * bridge, and what gets recorded when they do or don't. Each test calls PortalRepository or
 * GoogleDriveSyncService as the app does. It then compares the project_files document or the
 * returned DriveSyncResult with what AppsScriptBridgeStub recorded. The bridge is cleared and
 * started before every test and stopped after it. Tests that need it unreachable stop it
 * themselves before uploading.
 */
package com.example

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.model.PaymentPlanOption
import com.example.data.model.PendingUploadAttachment
import com.example.data.model.ProjectFile
import com.example.data.model.ProjectFileType
import com.example.data.remote.DriveSyncResult
import com.example.data.remote.GoogleDriveSyncService
import com.example.data.repository.FileMetadataHelper
import com.example.data.repository.PortalRepository
import com.example.stub.drive.AppsScriptBridgeStub
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Job 18, the Drive mirror, through the app's own repository and GoogleDriveSyncService against the
 * Apps Script stand-in (AppsScriptBridgeStub on https://script.google.com, see pom.xml).
 */
@RunWith(AndroidJUnit4::class)
class DriveMirrorTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun startBridge() {
        // Cleared first so files.single() and files.isEmpty() see only what the current test
        // wrote.
        AppsScriptBridgeStub.clear()
        AppsScriptBridgeStub.start()
    }

    @After
    fun stopBridge() = AppsScriptBridgeStub.stop()

    /** A client uploads one picked file to a project; returns the project_files document written. */
    private fun uploadMoodboard(title: String, bytes: ByteArray = "moodboard v1".toByteArray()): ProjectFile {
        val user = TestSupport.signIn()
        // The nanoTime suffix gives each upload its own cache file, so two uploads in one run
        // never share one.
        val file = File(context.cacheDir, "moodboard-${System.nanoTime()}.txt").apply { writeBytes(bytes) }
        val attachment = FileMetadataHelper.buildPendingAttachment(context, Uri.fromFile(file))
        val result = runBlocking {
            // The project id is built from the signed-in uid. The result must be 1 for the single
            // attachment, and the trailing lambda is passed empty.
            PortalRepository(context).uploadProjectFiles(
                "project-${user.uid}", title, listOf(attachment), ProjectFileType.DESIGN, "First moodboard", {}
            )
        }
        assertEquals(1, result.getOrThrow())
        // Read back from the server by userId. single() fails on zero or several documents, and
        // the fresh uid from signIn keeps other tests' files out.
        return TestSupport.query("project_files", "userId", user.uid, ProjectFile::class.java).single()
    }

    @Test
    fun uploadedFileIsMirroredToDriveAndMarkedHybrid() {
        val doc = uploadMoodboard("Brand Refresh")

        val stored = AppsScriptBridgeStub.files.single()
        // The Drive folder is the fixed prefix plus the project title, and the stored file takes
        // the document's title as its name.
        assertEquals("AgencyDrive_ProjectFiles/Brand Refresh", stored.folder)
        assertEquals(doc.title, stored.name)
        assertEquals("moodboard v1", String(stored.bytes))
        assertEquals("HYBRID", doc.storageProvider)
        assertEquals("https://script.google.com/drive/files/${stored.id}", doc.driveFileUrl)
        assertEquals(stored.id, doc.driveFileId)
        // HYBRID goes with both links being set: fileUrl is an https link off the bridge host,
        // while driveFileUrl and driveFileId name the bridge's stored file.
        assertTrue(doc.fileUrl.startsWith("https://") && !doc.fileUrl.contains("script.google.com"))
    }

    @Test
    fun fileAboveTheInlineLimitIsFetchedByTheBridgeFromStorage() {
        // 12 * 1024 * 1024 + 1024 = 12,583,936 bytes of a varying pattern, so assertArrayEquals
        // catches a truncated or shifted Drive copy.
        val bytes = ByteArray(12 * 1024 * 1024 + 1024) { (it % 251).toByte() }

        val doc = uploadMoodboard("Large Print", bytes)

        val stored = AppsScriptBridgeStub.files.single()
        assertEquals("https://script.google.com/drive/files/${stored.id}", doc.driveFileUrl)
        assertArrayEquals(bytes, stored.bytes)
    }

    @Test
    fun newProjectBriefArrivesAsTextFileInProjectFolder() {
        TestSupport.signIn()
        val (projectId, _) = runBlocking {
            PortalRepository(context).submitNewProject(
                "Ada Client", "ada@example.com", "Ada Co", "+15550100", "Coffee Label",
                "Branding", "Starter", "$500", "A label for our new roast.", PaymentPlanOption.FULL_ADVANCE
            )
        }.getOrThrow()

        val brief = AppsScriptBridgeStub.files.single()
        assertEquals("AgencyDrive_ProjectFiles/Coffee Label", brief.folder)
        // The brief's name uses the id's first eight characters: an id starting abcdef12 gives
        // Project_Brief_abcdef12.txt.
        assertEquals("Project_Brief_${projectId.take(8)}.txt", brief.name)
        assertTrue(brief.mimeType.startsWith("text/plain"))
        val text = String(brief.bytes)
        assertTrue(text.contains("Project ID: $projectId") && text.contains("A label for our new roast."))
    }

    @Test
    fun uploadFallsBackToFirebaseStorageWhenBridgeIsDown() {
        // Stopped before the upload so the mirror call finds no bridge. The upload itself must
        // still succeed with one file.
        AppsScriptBridgeStub.stop()

        val doc = uploadMoodboard("Offline Project")

        assertEquals("FIREBASE_STORAGE", doc.storageProvider)
        // With no mirror, the Drive link is the empty string, while the Storage link is still set.
        assertEquals("", doc.driveFileUrl)
        assertTrue(doc.fileUrl.startsWith("https://"))
    }

    @Test
    fun bridgeErrorAnswerOrUnsafeUrlIsNotASync() {
        // url_fetch of a Storage URL with no stored object: the redirected answer is {"error": ...}.
        val attachment = PendingUploadAttachment(Uri.parse("https://example.com/x.pdf"), "x.pdf", "application/pdf", "PDF", 10, "10 B")
        val result = runBlocking {
            // Called directly with a Storage URL for an object that was never stored, so the
            // bridge cannot return a file. The result must be the unsynced FIREBASE_STORAGE pair,
            // and nothing may be stored.
            GoogleDriveSyncService.mirrorUploadedFileToDrive(
                null, "ada@example.com", "p1", "Unreadable", attachment,
                "https://firebasestorage.googleapis.com/v0/b/app/o/missing.pdf", "DOCUMENT"
            )
        }
        assertEquals(DriveSyncResult(false, "FIREBASE_STORAGE"), result)
        assertTrue(AppsScriptBridgeStub.files.isEmpty())
        // A file id with only a loopback URL does not count as a sync.
        val parsed = GoogleDriveSyncService.parseAppsScriptResponse(200, """{"driveFileId":"x","driveFileUrl":"https://127.0.0.1/f"}""")
        assertEquals(DriveSyncResult(false, "FIREBASE_STORAGE"), parsed)
        // The unreplaced deployment placeholder is no configured bridge.
        assertFalse(GoogleDriveSyncService.isDriveBridgeConfigured("https://script.google.com/macros/s/YOUR_APPS_SCRIPT_DEPLOYMENT_ID/exec"))
    }
}
