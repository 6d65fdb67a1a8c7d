/*
 * Checks that PortalViewModel turns Firestore changes into project alert events only after its
 * first snapshot. The test seeds a project and an admin file, builds the view model, and collects
 * projectAlertEvents. It idles the main looper until both project and file states load, and
 * expects no alerts at that point. It then changes the project and adds files, and expects exactly
 * one status alert and one new-design alert, in that order.
 */
package com.example.data

import android.app.Application
import android.os.Looper
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.example.TestSupport
import com.example.data.firebase.FirestoreProvider
import com.example.data.repository.PortalRepository
import com.example.ui.viewmodel.PortalViewModel
import com.example.ui.viewmodel.ProjectStatusAlertEvent
import com.example.ui.viewmodel.UiState
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** PortalViewModel's alerts: the first snapshot only seeds, later changes alert. */
@RunWith(RobolectricTestRunner::class)
class PortalViewModelAlertsTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    /**
     * Idles the main looper, checks the condition and otherwise sleeps 25 ms. Over 200 rounds that
     * allows about 5 seconds before failing the test.
     */
    private fun idleUntil(condition: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(25)
        }
        throw AssertionError("condition not reached")
    }

    @Test
    fun seedsSilently_thenAlertsOnStatusChangeAndNewAdminFile() {
        val uid = TestSupport.signIn().uid
        val project = mapOf("userId" to uid, "title" to "Site", "status" to "IN_PROGRESS", "progressPercent" to 40L)
        TestSupport.seed("projects", "p-$uid", project)
        TestSupport.seed("project_files", "f0-$uid", mapOf("userId" to uid, "projectId" to "p-$uid", "title" to "Old", "uploadedByRole" to "ADMIN"))

        val vm = PortalViewModel(PortalRepository(FirestoreProvider.getInstance(context), appContext = context), uid)
        val alerts = mutableListOf<ProjectStatusAlertEvent>()
        // Collection starts before the first snapshot arrives, so an alert raised by the initial
        // load would be caught and fail the emptiness check.
        vm.viewModelScope.launch { vm.projectAlertEvents.collect { alerts += it } }
        idleUntil { vm.projectsState.value is UiState.Success && vm.projectFilesState.value is UiState.Success }
        assertTrue(alerts.isEmpty())

        // Re-seeding the same project id overwrites it with a new status, progress and latest
        // update, which is what the alert message is built from.
        TestSupport.seed("projects", "p-$uid", project + mapOf("status" to "IN_REVIEW", "progressPercent" to 80L, "latestUpdate" to "Mockups ready"))
        TestSupport.seed("project_files", "f1-$uid", mapOf("userId" to uid, "projectId" to "p-$uid", "title" to "Mockups v2", "fileType" to "DESIGN", "uploadedByRole" to "ADMIN"))
        // A CLIENT upload is added alongside the ADMIN one so that the exact count of two shows
        // client files raise no alert.
        TestSupport.seed("project_files", "f2-$uid", mapOf("userId" to uid, "projectId" to "p-$uid", "title" to "My notes", "uploadedByRole" to "CLIENT"))
        idleUntil { alerts.size >= 2 }

        assertEquals(listOf("Site — In Review", "New Design Shared"), alerts.map { it.title })
        // The message joins progress and the latest update: 80% and "Mockups ready" give "80%
        // complete • Mockups ready".
        assertEquals("80% complete • Mockups ready", alerts[0].message)
        assertEquals("Mockups v2 is ready in Project Files.", alerts[1].message)
        // One more idle after the wait lets any late event arrive, so the count check also rules
        // out duplicate alerts.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, alerts.size)
        // Cancelling the scope stops the collector so it does not outlive the test.
        vm.viewModelScope.cancel()
    }
}
