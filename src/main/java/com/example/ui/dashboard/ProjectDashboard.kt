/*
 * Shows a signed-in client's project dashboard. It turns a user id into a PortalViewModel,
 * collects that view model's state flows, and hands them with action callbacks to DashboardScreen.
 * A blank user id stops early at a sign-in prompt, and no view model is created. Otherwise an
 * injected view model is used if one is given; if not, one is fetched through viewModel keyed by
 * the user id. Screen actions are forwarded to the view model's submit, upload, payment, review
 * and delete methods, with some arguments reordered or renamed.
 */
package com.example.ui.dashboard

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.example.data.firebase.FirestoreProvider
import com.example.data.model.ClientProfile
import com.example.data.repository.PortalRepository
import com.example.ui.viewmodel.PortalViewModel
import com.example.ui.viewmodel.UiState

/**
 * clientName and clientEmail are only used as the first two arguments of each new project
 * submission, so their defaults reach submitNewProject whenever callers omit them.
 */
@Composable
fun ProjectDashboard(
    userId: String,
    modifier: Modifier = Modifier,
    clientName: String = "Sample Client",
    clientEmail: String = "client@sample-studio.example",
    notificationsAllowed: Boolean = true,
    onEnableNotifications: () -> Unit = {},
    onNavigateToServices: () -> Unit = {},
    portalViewModel: PortalViewModel? = null,
) {
    // A whitespace-only id such as "  " also counts as blank, so it lands here and builds no
    // repository.
    if (userId.isBlank()) {
        Box(
            modifier = modifier
                .fillMaxSize()
                .padding(24.dp)
                .testTag("project_dashboard_unauthenticated"),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "Sign in with Google to view your active projects and milestones.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Returning skips all state collection below; if a later recomposition brings a non-blank
        // userId, the view model is obtained at that point.
        return
    }
    // One view model per signed-in user, built from the Application in the creation extras
    val resolvedViewModel: PortalViewModel = portalViewModel ?: viewModel(
        key = userId,
        factory = viewModelFactory {
            // This initializer runs only when the store owner has no view model under this userId
            // key. Recompositions with the same id reuse that instance, and a different id builds
            // a separate one.
            initializer {
                // Throws IllegalStateException with this message when the creation extras carry no
                // Application.
                val app = checkNotNull(this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]) {
                    "APPLICATION_KEY missing from CreationExtras"
                }
                // The repository is given the application context rather than the composition's
                // context.
                val db = FirestoreProvider.getInstance(app)
                PortalViewModel(
                    repository = PortalRepository(db, appContext = app.applicationContext),
                    currentUserId = userId,
                )
            }
        },
    )
    // Each flow is collected only while the lifecycle is at least STARTED, and recomposes this
    // function on every new value.
    val projectsState by resolvedViewModel.projectsState.collectAsStateWithLifecycle()
    val projectFilesState by resolvedViewModel.projectFilesState.collectAsStateWithLifecycle()
    val invoicesState by resolvedViewModel.invoicesState.collectAsStateWithLifecycle()
    val serviceRequestsState by resolvedViewModel.serviceRequestsState.collectAsStateWithLifecycle()
    val profileState by resolvedViewModel.profileState.collectAsStateWithLifecycle()
    val actionState by resolvedViewModel.actionState.collectAsStateWithLifecycle()
    val uploadProgressState by resolvedViewModel.uploadProgressState.collectAsStateWithLifecycle()
    val liveSyncState by resolvedViewModel.liveSyncState.collectAsStateWithLifecycle()
    // Loading or error states give null here, and so does a Success whose profile is null. Generic
    // erasure means the cast checks only the Success class, not its type argument.
    val currentProfile = (profileState as? UiState.Success<ClientProfile?>)?.data

    // The onSubmitProject lambda receives title first, but submitNewProject is called positionally
    // with client name, email, company and phone first. Reordering either parameter list silently
    // swaps fields. The payment callbacks instead use named arguments, mapping methodUsed to
    // paymentChannel, methodConfirmationText to paymentReference, and additionalClientNote to
    // paymentNote.
    DashboardScreen(
        clientName = clientName,
        clientEmail = clientEmail,
        currentProfile = currentProfile,
        projectsState = projectsState,
        serviceRequestsState = serviceRequestsState,
        actionState = actionState,
        onNavigateToServices = onNavigateToServices,
        onSubmitProject = { title, category, packageChoice, priceLabel, company, phone, description, paymentPlanOption, pendingDocuments ->
            resolvedViewModel.submitNewProject(
                clientName,
                clientEmail,
                company,
                phone,
                title,
                category,
                packageChoice,
                priceLabel,
                description,
                paymentPlanOption,
                pendingDocuments,
            )
        },
        onSubmitFeedback = { projectId, feedback ->
            resolvedViewModel.submitProjectFeedback(projectId, feedback)
        },
        onClearActionState = resolvedViewModel::clearActionState,
        modifier = modifier.testTag("project_dashboard_root"),
        projectFilesState = projectFilesState,
        invoicesState = invoicesState,
        uploadProgressState = uploadProgressState,
        onUploadFiles = { projectId, projectName, files, fileType, note ->
            resolvedViewModel.uploadProjectFiles(projectId, projectName, files, fileType, note)
        },
        onSubmitInvoicePayment = { invoice, methodUsed, methodConfirmationText, additionalClientNote, attachment ->
            resolvedViewModel.submitPaymentForExistingInvoice(
                invoice = invoice,
                paymentChannel = methodUsed,
                paymentReference = methodConfirmationText,
                paymentNote = additionalClientNote,
                receiptAttachment = attachment,
            )
        },
        onSubmitPaymentForProject = { project, stage, amount, methodUsed, methodConfirmationText, additionalClientNote, attachment ->
            resolvedViewModel.createClientPaymentInvoice(
                project = project,
                stage = stage,
                amountLabel = amount,
                paymentChannel = methodUsed,
                paymentReference = methodConfirmationText,
                paymentNote = additionalClientNote,
                receiptAttachment = attachment,
            )
        },
        onReviewDesignFile = resolvedViewModel::reviewDesignFile,
        onReviewDesignStage = resolvedViewModel::reviewProjectDesignStage,
        onDeleteUploadedFile = resolvedViewModel::deleteUploadedFile,
        notificationsAllowed = notificationsAllowed,
        onEnableNotifications = onEnableNotifications,
        liveSyncState = liveSyncState,
    )
}
