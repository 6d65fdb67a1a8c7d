/*
 * Shows the login screen until Firebase reports a signed-in user, then builds a portal shell
 * scoped to that user's uid. The shell creates a per-user PortalViewModel, and an
 * AdminPortalViewModel only while the admin flag is true. It collects their state flows and passes
 * the values and callbacks into the screens of a NavHost. Lifecycle and launched effects trigger
 * syncs on sign-in, on resume and on connectivity changes, and they track the notification
 * permission. A 600dp width breakpoint picks a bottom navigation bar or a side rail, and both feed
 * the same navigateToTab lambda.
 */
package com.example.ui.navigation

import android.Manifest
import android.app.Activity
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import androidx.credentials.CredentialManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.Companion.APPLICATION_KEY
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.example.data.firebase.FirestoreProvider
import com.example.data.firebase.NetworkMonitor
import com.example.data.model.ClientProfile
import com.example.data.model.ClientProject
import com.example.data.repository.AdminInvoiceRepository
import com.example.data.repository.PortalRepository
import com.example.notifications.ProjectNotificationHelper
import com.example.ui.admin.AdminPortalRoute
import com.example.ui.admin.AdminPortalViewModel
import com.example.ui.auth.LoginScreen
import com.example.ui.auth.isFirebaseConfigured
import com.example.ui.auth.signOutClient
import com.example.ui.chat.ClientChatScreen
import com.example.ui.dashboard.ProjectDashboard
import com.example.ui.services.ServicesScreen
import com.example.ui.support.SupportScreen
import com.example.ui.theme.amberGold
import com.example.ui.theme.mintEmerald
import com.example.ui.theme.neonCyan
import com.example.ui.viewmodel.PortalViewModel
import com.example.ui.viewmodel.UiState
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.auth
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOf

/**
 * Wraps the listener-based auth API in a cold flow, so each collector registers its own listener.
 * Firebase calls an auth state listener once on registration, so a collector receives the current
 * user (or null) right away and again after every sign-in or sign-out.
 */
fun FirebaseAuth.authStateFlow(): Flow<FirebaseUser?> = callbackFlow {
    val listener = FirebaseAuth.AuthStateListener { auth ->
        val signedInUser = auth.currentUser
        // trySend is used because the listener is a plain callback that cannot suspend; it fails
        // without blocking if the channel buffer is full.
        trySend(signedInUser)
    }
    addAuthStateListener(listener)
    // awaitClose keeps the producer open until the collector is cancelled and then unregisters the
    // listener; without it, callbackFlow fails as soon as the block returns.
    awaitClose { removeAuthStateListener(listener) }
}

/**
 * Root composable that switches between login and the authenticated shell purely from the
 * collected auth state.
 */
@Composable
fun AppNavigation() {
    val context = LocalContext.current
    // Keyed on context so the configuration check runs once per context rather than on every
    // recomposition.
    val isFirebaseReady = remember(context) { isFirebaseConfigured(context) }
    val authFlow = remember(isFirebaseReady) {
        // When Firebase is not configured, a single null is emitted, so the login screen shows and
        // Firebase.auth is never touched.
        if (isFirebaseReady) Firebase.auth.authStateFlow() else flowOf(null)
    }
    // Seeds the state with the already-signed-in user, so a returning user does not see the login
    // screen before the listener's first emission.
    val initialUser = remember(isFirebaseReady) {
        if (isFirebaseReady) Firebase.auth.currentUser else null
    }
    // Collection pauses when the lifecycle drops below STARTED and resumes on return, and then
    // picks up the latest auth state.
    val firebaseUser by authFlow.collectAsStateWithLifecycle(initialValue = initialUser)

    // Copying the delegated value into a local val lets the null check below smart-cast it.
    val currentUser = firebaseUser

    if (currentUser == null) {
        // The callback is a no-op: the switch to the shell comes from the auth flow emitting a
        // user, not from this lambda.
        LoginScreen({})
    } else {
        // key on uid so navigation/ViewModels/Firestore listeners fully reset when
        // a different account signs in.
        key(currentUser.uid) {
            // Blank display names or emails fall back to fixed placeholder strings, so downstream
            // screens never receive an empty name or email.
            AuthenticatedPortalShell(
                currentUserId = currentUser.uid,
                clientName = currentUser.displayName?.takeIf { it.isNotBlank() } ?: "Portal Client",
                clientEmail = currentUser.email?.takeIf { it.isNotBlank() } ?: "client@portal.example",
            )
        }
    }
}

/**
 * Per-account shell. Everything remembered here lives inside key(uid), so the nav controller,
 * keyed ViewModels and effects start fresh for each account. It owns the notification-permission
 * state machine and the sync triggers, and it wires ViewModel calls into each route.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AuthenticatedPortalShell(
    currentUserId: String,
    clientName: String,
    clientEmail: String,
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Remembered per context; here it is only handed to signOutClient from the Support route.
    val credentialManager = remember(context) { CredentialManager.create(context) }
    val navController = rememberNavController()

    // The factory object is rebuilt on every recomposition, but viewModel() runs the initializer
    // only when no instance exists yet for the key.
    val portalViewModelFactory = viewModelFactory {
        initializer {
            // APPLICATION_KEY comes from the CreationExtras of the ViewModelStoreOwner; failing
            // loudly beats building a repository without an app context.
            val app = this[APPLICATION_KEY]
                ?: throw IllegalStateException("APPLICATION_KEY missing from CreationExtras")
            PortalViewModel(
                repository = PortalRepository(
                    db = FirestoreProvider.getInstance(app),
                    appContext = app.applicationContext,
                ),
                currentUserId = currentUserId,
            )
        }
    }

    // Keying by uid gives each account its own instance in the shared ViewModelStore, so state
    // from one user is never reused for another.
    val portalViewModel: PortalViewModel = viewModel(
        key = currentUserId,
        factory = portalViewModelFactory,
    )

    // Each collected state triggers recomposition of this shell when its flow emits, and the
    // values are passed down to the routes.
    val projectsState by portalViewModel.projectsState.collectAsStateWithLifecycle()
    val serviceRequestsState by portalViewModel.serviceRequestsState.collectAsStateWithLifecycle()
    val projectFilesState by portalViewModel.projectFilesState.collectAsStateWithLifecycle()
    val invoicesState by portalViewModel.invoicesState.collectAsStateWithLifecycle()
    val chatMessagesState by portalViewModel.chatMessagesState.collectAsStateWithLifecycle()
    val unreadAdminChatCount by portalViewModel.unreadAdminChatCount.collectAsStateWithLifecycle()
    val profileState by portalViewModel.profileState.collectAsStateWithLifecycle()
    val actionState by portalViewModel.actionState.collectAsStateWithLifecycle()
    val uploadProgressState by portalViewModel.uploadProgressState.collectAsStateWithLifecycle()
    val liveSyncState by portalViewModel.liveSyncState.collectAsStateWithLifecycle()

    // Observe the admin role; until the flow emits, fall back to the bootstrapped admin email check.
    // Keyed on currentUserId so role observation starts fresh for each account.
    val adminFlow = remember(context, currentUserId) {
        // Remembered so recomposition does not create a new flow and restart the role
        // subscription. Keyed on the uid so a new account gets a fresh observation.
        AdminInvoiceRepository(context.applicationContext).observeIsAdmin()
    }
    // Until observeIsAdmin emits, the bootstrapped-email check decides. If the flow later emits
    // false, the ADMIN tab and admin ViewModel drop out of composition.
    val isAdmin by adminFlow.collectAsStateWithLifecycle(
        initialValue = AdminInvoiceRepository.isBootstrappedAdminEmail(clientEmail)
    )

    // AdminPortalViewModel should only be created for admins.
    val adminViewModel: AdminPortalViewModel? = if (isAdmin) {
        // Built only on the admin branch, so non-admin users never construct
        // AdminInvoiceRepository through this factory.
        val adminPortalViewModelFactory = viewModelFactory {
            initializer {
                val app = this[APPLICATION_KEY]
                    ?: throw IllegalStateException("APPLICATION_KEY missing from CreationExtras")
                AdminPortalViewModel(
                    repository = AdminInvoiceRepository(
                        db = FirestoreProvider.getInstance(app),
                        appContext = app.applicationContext,
                    ),
                )
            }
        }
        // The "admin_" prefix keeps this key distinct from the portal ViewModel's bare-uid key in
        // the same store. The instance stays in the store even if isAdmin later turns false.
        val adminPortalViewModel: AdminPortalViewModel = viewModel(
            key = "admin_$currentUserId",
            factory = adminPortalViewModelFactory,
        )
        // Keep the admin streams collected while the shell is shown.
        adminPortalViewModel.clientsState.collectAsStateWithLifecycle()
        // The returned states are discarded; collecting them keeps these upstream subscriptions
        // active while the lifecycle is at least STARTED.
        adminPortalViewModel.projectsState.collectAsStateWithLifecycle()
        adminPortalViewModel.invoicesState.collectAsStateWithLifecycle()
        adminPortalViewModel
    } else {
        // A null here flows into the sync effects, where the ?. calls are skipped, and into
        // AdminPortalRoute.
        null
    }

    // Filter tabs based on admin status.
    val visibleTabs = remember(isAdmin) {
        // Keeps every entry except ADMIN, which survives only when isAdmin is true; recomputed
        // only when isAdmin changes.
        PortalTab.entries.filter { it != PortalTab.ADMIN || isAdmin }
    }

    // Null while the profile is loading or has failed, so the Services and Support screens must
    // handle a missing profile.
    val profile = (profileState as? UiState.Success<ClientProfile>)?.data

    val navBackStackEntry by navController.currentBackStackEntryAsState()
    // Null before the graph has a back stack entry, which leaves every tab unselected.
    val currentDestination = navBackStackEntry?.destination

    // ── Reactive-ish notification prompting. Recheck on first composition and
    // whenever the app returns to foreground (e.g. after the user revokes/grants it
    // in system settings). ───────────────────────────────────────────────────────
    val lifecycleOwner = LocalLifecycleOwner.current
    // Seeded from the live system permission; plain remember, so it is re-read from the system
    // after process death.
    var notificationsAllowed by remember {
        mutableStateOf(ProjectNotificationHelper.hasNotificationPermission(context))
    }
    // Saveable and keyed on uid, so the automatic prompt is not repeated after a configuration
    // change for the same account.
    var hasPromptedOnce by rememberSaveable(currentUserId) { mutableStateOf(false) }
    // Becomes true once the system no longer shows the POST_NOTIFICATIONS prompt,
    // so the primary button is routed to the app's notification settings instead.
    var deniedPermanently by remember {
        // Not saveable; it resets to false on process death and is set again by the next denial
        // that shows no rationale.
        mutableStateOf(false)
    }

    // Handles the result of the system prompt. A grant syncs the FCM token; a denial records
    // whether the prompt can still be shown, and then clears the notification state in the
    // ViewModel.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        val effectiveGranted = granted || ProjectNotificationHelper.hasNotificationPermission(context)
        // ORing with the live check counts the permission as granted when the system reports it
        // held, even if the callback result is false.
        notificationsAllowed = effectiveGranted

        if (effectiveGranted) {
            // Cleared so a later revocation goes back to the system prompt instead of the settings
            // screen.
            deniedPermanently = false
            // Once the user grants permission we can finally prime the FCM token + push it to Firestore.
            ProjectNotificationHelper.fetchAndSyncFcmToken(context) { token ->
                portalViewModel.syncNotificationState(token, true)
            }
        } else {
            // The OS only asks for a rationale while it will still show the prompt.
            val activity = context as? Activity
            // False when the context is not an Activity or the SDK is below 33. On Android 13, the
            // rationale is true after a first denial and false after a second, so a second denial
            // marks the permission as permanently denied.
            val canAskAgain = activity != null &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    Manifest.permission.POST_NOTIFICATIONS,
                )

            // No rationale after a denial means the user chose not to be asked again.
            if (!canAskAgain) {
                deniedPermanently = true
            }

            // A null token with false records in the ViewModel that notifications are off for this
            // user.
            portalViewModel.syncNotificationState(null, false)
        }
    }

    // Primary permission CTA: shows the system prompt while it is still available,
    // otherwise opens the app's notification settings.
    val requestOrOpenNotificationSettings: () -> Unit = {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !notificationsAllowed &&
            !deniedPermanently
        ) {
            // The direct prompt is only possible on SDK 33 and up, while the permission is missing
            // and the system will still show it.
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            // Below SDK 33, when already granted, or after a permanent denial, settings is the
            // only place the user can change notifications.
            ProjectNotificationHelper.openAppNotificationSettings(context)
        }
    }

    // Feed connectivity changes into the live-sync state.
    LaunchedEffect(context, portalViewModel, adminViewModel) {
        // Keyed on adminViewModel, so the collection restarts with a new collector when the admin
        // ViewModel appears or disappears.
        NetworkMonitor.observeOnlineStatus(context).collect(OnlineStatusCollector(portalViewModel, adminViewModel, context))
    }

    // Resync and refresh the permission state every time the host returns to the foreground.
    DisposableEffect(lifecycleOwner, context, portalViewModel, adminViewModel) {
        // ON_RESUME fires on first start and on every return to the foreground, including coming
        // back from system settings.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Called without the argument used on sign-in and by the pill tap, which pass
                // true.
                portalViewModel.triggerAutoSync()
                adminViewModel?.triggerAutoSync()
                // Re-reading the permission here picks up changes made outside the app, such as a
                // toggle in system settings.
                val granted = ProjectNotificationHelper.hasNotificationPermission(context)
                notificationsAllowed = granted
                if (granted) {
                    // Resetting lets the prompt path be tried again if the user revokes the
                    // permission later. A resume without the permission leaves deniedPermanently
                    // unchanged.
                    deniedPermanently = false
                    ProjectNotificationHelper.fetchAndSyncFcmToken(context) { token ->
                        portalViewModel.syncNotificationState(token, true)
                    }
                }
            }
        }
        // Registered with the current owner; the effect's keys re-run this block and move the
        // observer when the owner or a ViewModel changes.
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose stops a departed shell, such as after an account
        // switch, from syncing stale ViewModels.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // On sign-in, sync right away and ask for notification permission once.
    LaunchedEffect(currentUserId) {
        // adminViewModel is read as it was when this effect started; since only currentUserId is a
        // key, becoming admin later does not rerun this block.
        portalViewModel.triggerAutoSync(true)
        adminViewModel?.triggerAutoSync(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !notificationsAllowed &&
            !hasPromptedOnce
        ) {
            // Set before launch so a restart of the effect, or a recomposition, cannot prompt a
            // second time for the same account.
            hasPromptedOnce = true
            // Any result arrives in the launcher callback above, which updates
            // notificationsAllowed and deniedPermanently.
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else if (notificationsAllowed) {
            // Already granted. Ensure FCM token synced.
            ProjectNotificationHelper.fetchAndSyncFcmToken(context) { token ->
                portalViewModel.syncNotificationState(token, true)
            }
        }
    }

    // Show a system notification for each project status alert.
    LaunchedEffect(portalViewModel) {
        // Runs for the life of this portal ViewModel; each alert event goes to a collector built
        // with this context.
        portalViewModel.projectAlertEvents.collect(ProjectAlertCollector(context))
    }

    // actionState is shared by the Services, Chat and Support screens, so it is cleared before
    // switching tabs to avoid showing one screen's result on another.
    val navigateToTab: (PortalTab) -> Unit = { tab ->
        portalViewModel.clearActionState()
        navController.navigate(tab.route) {
            // Popping to the start destination keeps the back stack at most start plus one tab,
            // and saveState stores the tab being left.
            popUpTo(navController.graph.findStartDestination().id) { saveState = true }
            // Reselecting the current tab does not push a duplicate copy of it.
            launchSingleTop = true
            // Returning to a tab brings back the state saved when it was popped.
            restoreState = true
        }
    }

    // Switch between bottom navigation bar (phones) and side navigation rail (tablets/desktop)
    // at a 600dp breakpoint.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // For example, a 411dp-wide phone gets the bottom bar, while an 840dp tablet gets the side
        // rail.
        val useNavigationRail = maxWidth >= 600.dp

        Scaffold(
            topBar = {
                TopAppBar(
                    title = { AppTitle() },
                    actions = {
                        val statusLabel = when {
                            // Offline is checked first, so it wins even when isSyncing is also
                            // true.
                            !liveSyncState.isOnline -> "Offline"
                            liveSyncState.isSyncing -> "Syncing…"
                            else -> "Live Sync"
                        }
                        val statusColor = when {
                            // The colors use the same precedence as the label, so the tint always
                            // matches the text.
                            !liveSyncState.isOnline -> amberGold           // offline tint
                            liveSyncState.isSyncing -> neonCyan          // busy sync
                            else -> mintEmerald                              // healthy/online
                        }
                        Surface(
                            onClick = {
                                // Tapping the pill forces a sync.
                                portalViewModel.triggerAutoSync(true)
                                adminViewModel?.triggerAutoSync(true)
                            },
                            modifier = Modifier
                                .padding(end = 12.dp)
                                .minimumInteractiveComponentSize()
                                .testTag("topbar_live_sync_pill"),
                            shape = CircleShape,
                            color = statusColor.copy(alpha = 0.14f),
                            border = BorderStroke(1.dp, statusColor.copy(alpha = 0.4f)),
                        ) {
                            // Label and icon share statusColor; the pill container uses the same
                            // color at lower alpha.
                            Row(
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                                horizontalArrangement = Arrangement.spacedBy(5.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                val icon = when {
                                    // Only two icons: offline versus any online state, syncing or
                                    // idle.
                                    !liveSyncState.isOnline -> Icons.Filled.CloudOff
                                    else -> Icons.Filled.Sync
                                }
                                Icon(
                                    imageVector = icon,
                                    contentDescription = "Auto Sync Status",
                                    modifier = Modifier.size(14.dp),
                                    tint = statusColor,
                                )
                                Text(
                                    text = statusLabel,
                                    color = statusColor,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = MaterialTheme.colorScheme.background,
                        titleContentColor = MaterialTheme.colorScheme.onBackground,
                    ),
                )
            },
            bottomBar = {
                if (!useNavigationRail) {
                    // Shown only below the breakpoint; the rail takes over at 600dp and wider.
                    NavigationBar(
                        containerColor = MaterialTheme.colorScheme.surface,
                        windowInsets = WindowInsets.navigationBars,
                    ) {
                        // Matching against the whole destination hierarchy also marks a tab
                        // selected when a nested destination under its route is showing.
                        visibleTabs.forEach { tab ->
                            val selected = currentDestination?.hierarchy?.any { it.route == tab.route } == true
                            val labelStr = stringResource(tab.labelRes)
                            NavigationBarItem(
                                selected = selected,
                                onClick = { navigateToTab(tab) },
                                label = { Text(labelStr) },
                                icon = { PortalTabIconWithBadge(tab, selected, labelStr, unreadAdminChatCount) },
                                modifier = Modifier.testTag("nav_tab_${tab.route}"),
                            )
                        }
                    }
                }
            },
            contentWindowInsets = WindowInsets.safeDrawing,
        ) { innerPadding ->
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
            ) {
                // Placed inside the padded content Row, so the rail sits below the top bar and
                // does not overlap the NavHost.
                if (useNavigationRail) {
                    NavigationRail(
                        containerColor = MaterialTheme.colorScheme.surface,
                    ) {
                        visibleTabs.forEach { tab ->
                            val selected = currentDestination?.hierarchy?.any { it.route == tab.route } == true
                            val labelStr = stringResource(tab.labelRes)
                            NavigationRailItem(
                                selected = selected,
                                onClick = { navigateToTab(tab) },
                                label = { Text(labelStr) },
                                icon = { PortalTabIconWithBadge(tab, selected, labelStr, unreadAdminChatCount) },
                                modifier = Modifier.testTag("nav_rail_${tab.route}"),
                            )
                        }
                    }
                }

                // weight(1f) gives the NavHost all width left after the rail, or the full width
                // when there is no rail.
                Box(modifier = Modifier.weight(1f)) {
                    // PROJECTS is also the destination that navigateToTab pops back to.
                    NavHost(
                        navController = navController,
                        startDestination = PortalTab.PROJECTS.route,
                    ) {
                        composable(PortalTab.PROJECTS.route) {
                            ProjectDashboard(
                                userId = currentUserId,
                                clientName = clientName,
                                clientEmail = clientEmail,
                                notificationsAllowed = notificationsAllowed,
                                onEnableNotifications = requestOrOpenNotificationSettings,
                                onNavigateToServices = { navigateToTab(PortalTab.SERVICES) },
                                portalViewModel = portalViewModel,
                            )
                        }
                        // Client name and email come from the auth user, while company and phone
                        // come from the form fields passed into onSubmitProject.
                        composable(PortalTab.SERVICES.route) {
                            ServicesScreen(
                                clientName = clientName,
                                clientEmail = clientEmail,
                                clientProfile = profile,
                                actionState = actionState,
                                onSubmitProject = { projectTitle, projectCategory, requestedPackageName, presetPrice, clientCompanyName, clientPhone, projectDescription, paymentPlanOption, attachments ->
                                    portalViewModel.submitNewProject(
                                        clientName = clientName,
                                        clientEmail = clientEmail,
                                        companyName = clientCompanyName,
                                        phone = clientPhone,
                                        projectTitle = projectTitle,
                                        serviceCategory = projectCategory,
                                        packageOption = requestedPackageName,
                                        packagePriceLabel = presetPrice,
                                        projectBrief = projectDescription,
                                        paymentPlan = paymentPlanOption,
                                        attachments = attachments,
                                    )
                                },
                                onClearActionState = portalViewModel::clearActionState,
                                uploadProgressState = uploadProgressState,
                            )
                        }
                        composable(PortalTab.CHAT.route) {
                            // An empty list while projects are loading or have failed, so the chat
                            // screen still renders with no linked projects.
                            val projectsList = (projectsState as? UiState.Success<List<ClientProject>>)?.data ?: emptyList()
                            ClientChatScreen(
                                clientName = clientName,
                                linkedProjects = projectsList,
                                messagesState = chatMessagesState,
                                actionState = actionState,
                                onSendMessage = { projectId, projectTitle, msg ->
                                    portalViewModel.sendChatMessage(
                                        clientName = clientName,
                                        clientEmail = clientEmail,
                                        projectId = projectId,
                                        projectTitle = projectTitle,
                                        message = msg,
                                    )
                                },
                                onMarkAsSeen = { messages ->
                                    portalViewModel.markAdminChatsAsRead(messages)
                                },
                            )
                        }
                        // Contact updates and sign-out are routed from here; the credential
                        // manager and coroutine scope remembered above are handed to
                        // signOutClient.
                        composable(PortalTab.SUPPORT.route) {
                            SupportScreen(
                                clientName = clientName,
                                clientEmail = clientEmail,
                                clientProfile = profile,
                                actionState = actionState,
                                onUpdateContact = { company, phone ->
                                    portalViewModel.updateContactInfo(company, phone)
                                },
                                onSignOut = { signOutClient(context, credentialManager, coroutineScope) },
                                notificationsAllowed = notificationsAllowed,
                                onEnableNotifications = requestOrOpenNotificationSettings,
                            )
                        }
                        // The route is registered even when the ADMIN tab is hidden, and
                        // adminViewModel is null for users who are not admins.
                        composable(PortalTab.ADMIN.route) {
                            AdminPortalRoute(
                                currentUserId = currentUserId,
                                adminViewModel = adminViewModel,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Picks the filled or outlined icon by selection and adds an unread badge only on the CHAT tab.
 */
@Composable
private fun PortalTabIconWithBadge(
    tab: PortalTab,
    selected: Boolean,
    label: String,
    unreadChatCount: Int,
) {
    val icon: ImageVector = if (selected) tab.selectedIcon else tab.unselectedIcon
    if (tab == PortalTab.CHAT && unreadChatCount > 0) {
        // Counts above 99 are capped, so 7 shows as "7" and 150 shows as "99+".
        BadgedBox(badge = { Badge { Text(if (unreadChatCount > 99) "99+" else unreadChatCount.toString()) } }) {
            Icon(imageVector = icon, contentDescription = label)
        }
    } else {
        // All other tabs, and CHAT with no unread messages, show the bare icon, with the label as
        // its content description.
        Icon(imageVector = icon, contentDescription = label)
    }
}
