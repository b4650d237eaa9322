/*
 * Builds the app's navigation shell around one shared AppStore: a navigation graph, a five-item
 * bottom tab bar, a back-arrow top bar for non-tab routes, a snackbar host and an onboarding tour
 * overlay. Each route change is saved to shared preferences and, at the next launch, reused as the
 * start destination if it matches a known destination. Tab taps go through navigateTab, while the
 * More screen pushes its routes on top of "more". The routes "transactions/new" and
 * "transactions/{id}" draw nothing; they ask the store to open an editor and then pop themselves.
 * A one-time startup effect loads data, starts realtime updates and registers the push token.
 */
package com.symedex.app.ui

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.Assessment
import androidx.compose.material.icons.outlined.Autorenew
import androidx.compose.material.icons.outlined.Category
import androidx.compose.material.icons.outlined.Dashboard
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Handshake
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.Savings
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.google.firebase.messaging.FirebaseMessaging
import com.symedex.app.data.remote.Repository
import com.symedex.app.ui.components.Tone
import com.symedex.app.ui.i18n.tr
import com.symedex.app.ui.onboarding.LocalTour
import com.symedex.app.ui.onboarding.TourController
import com.symedex.app.ui.onboarding.TourOverlay
import com.symedex.app.ui.onboarding.tourTarget
import com.symedex.app.ui.screens.BudgetsScreen
import com.symedex.app.ui.screens.CategoriesScreen
import com.symedex.app.ui.screens.ChitDetailScreen
import com.symedex.app.ui.screens.LoansScreen
import com.symedex.app.ui.screens.MoreScreen
import com.symedex.app.ui.screens.OverviewScreen
import com.symedex.app.ui.screens.RecurringExpensesScreen
import com.symedex.app.ui.screens.ReportsScreen
import com.symedex.app.ui.screens.SavingsScreen
import com.symedex.app.ui.screens.TransactionsScreen
import com.symedex.app.ui.screens.WishlistScreen
import com.symedex.app.ui.theme.appBackground
import com.symedex.app.ui.theme.appBorder
import com.symedex.app.ui.theme.appPill
import com.symedex.app.ui.theme.appPillText
import com.symedex.app.ui.theme.appSurface
import com.symedex.app.ui.theme.appText
import com.symedex.app.ui.theme.appTextMuted
import kotlinx.coroutines.tasks.await

/**
 * Shown in this order by BottomTabs, and these routes decide whether the top bar appears; each
 * route string must match a composable route declared in the NavHost below.
 */
private val BOTTOM_TABS = listOf(
    Destination("overview", { it.nav.home }, Icons.Outlined.Dashboard),
    Destination("transactions", { it.nav.transactions }, Icons.Outlined.SwapHoriz),
    Destination("budgets", { it.nav.budgets }, Icons.Outlined.AccountBalanceWallet),
    Destination("more", { it.nav.more }, Icons.Outlined.MoreHoriz),
    Destination("settings", { it.nav.settings }, Icons.Outlined.Settings)
)

/**
 * Secondary destinations opened from the More screen; BottomTabs keeps the "more" tab highlighted
 * on any of these routes, and their description lambda supplies the top bar title.
 */
val MORE_DESTINATIONS = listOf(
    Destination("categories", { it.nav.categories }, Icons.Outlined.Category, Tone.Violet, { it.nav.descCategories }),
    Destination("savings", { it.nav.savings }, Icons.Outlined.Savings, Tone.Green, { it.nav.descSavings }),
    Destination("recurring-expenses", { it.nav.recurringExpenses }, Icons.Outlined.Autorenew, Tone.Amber, { it.nav.descRecurring }),
    Destination("loans", { it.nav.loans }, Icons.Outlined.Handshake, Tone.Blue, { it.nav.descLoans }),
    Destination("wishlist", { it.nav.wishlist }, Icons.Outlined.FavoriteBorder, Tone.Rose, { it.nav.descWishlist }),
    Destination("reports", { it.nav.reports }, Icons.Outlined.Assessment, Tone.Slate, { it.nav.descReports })
)

/**
 * Whitelist for restoring the saved start route and lookup table for top bar titles; parameterised
 * routes such as "loans/{id}" are not in it.
 */
private val ALL_DESTINATIONS = BOTTOM_TABS + MORE_DESTINATIONS

// Preferences holding the last visited route, so the app reopens where the user left off.
private const val NAV_PREFS_NAME = "nav_state"
private const val NAV_PREFS_LAST_ROUTE_KEY = "last_route"

/**
 * Returns null when no route has been saved yet, which sends the caller to the "overview"
 * fallback.
 */
private fun lastSavedRoute(context: android.content.Context): String? =
    context.getSharedPreferences(NAV_PREFS_NAME, android.content.Context.MODE_PRIVATE)
        .getString(NAV_PREFS_LAST_ROUTE_KEY, null)

/**
 * apply() queues the write without blocking, which matters because this runs on every route
 * change.
 */
private fun saveRoute(context: android.content.Context, route: String) {
    context.getSharedPreferences(NAV_PREFS_NAME, android.content.Context.MODE_PRIVATE)
        .edit().putString(NAV_PREFS_LAST_ROUTE_KEY, route).apply()
}

/** Navigates to a top-level tab the same way a tab tap does: pop-to-start, single-top, state restored. */
fun NavHostController.navigateTab(route: String) {
    // Pops back to the graph's start destination, which is whatever startRoute was at launch and
    // not always "overview", saving the popped screens' state for later restoration.
    navigate(route) {
        popUpTo(graph.findStartDestination().id) { saveState = true }
        // Single-top plus restoreState means tapping the current tab again does not stack a
        // duplicate, and returning to a tab brings back its saved state.
        launchSingleTop = true
        restoreState = true
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppShell(store: AppStore = viewModel()) {
    val context = LocalContext.current
    val tourScope = androidx.compose.runtime.rememberCoroutineScope()
    // Remembered once per composition and shared with descendants through LocalTour below, so tour
    // targets and the overlay all use this instance.
    val tour = remember { TourController(context, tourScope) }
    // Reopen the last known route the user was on, falling back to "overview".
    val startRoute = remember {
        // Worked example: a saved "loans/{id}" is not in ALL_DESTINATIONS, so the app starts on
        // "overview", while a saved "savings" is reused as the start destination.
        lastSavedRoute(context)?.takeIf { saved -> ALL_DESTINATIONS.any { it.route == saved } } ?: "overview"
    }
    val navController = rememberNavController()
    val snackbarHostState = remember { SnackbarHostState() }
    // This is the route pattern, such as "transactions/{id}", not the filled-in path; before the
    // first back stack entry exists it falls back to startRoute.
    val currentRoute = navController.currentBackStackEntryAsState().value?.destination
        ?.route
        ?: startRoute

    // Tab routes get no top bar, and every other route, including unlisted ones, gets the
    // back-arrow bar.
    val isTab = BOTTOM_TABS.any { it.route == currentRoute }
    val lastMessage = store.lastMessage

    // Keyed on the message, so a new message restarts the effect; showSnackbar suspends until the
    // snackbar is dismissed, and clearing the message afterwards lets the same text trigger again
    // later.
    LaunchedEffect(lastMessage) {
        if (lastMessage != null) {
            snackbarHostState.showSnackbar(lastMessage)
            store.lastMessage = null
        }
    }

    // Persist the current route every time it changes.
    LaunchedEffect(currentRoute) { saveRoute(context, currentRoute) }

    // Load data once and start realtime updates.
    LaunchedEffect(Unit) {
        // loadAll and startRealtime run one after the other in the same coroutine, only once for
        // this composition.
        store.loadAll()
        store.startRealtime()
        // Register the FCM device token with the device model; failures are ignored.
        runCatching {
            // Suspends until the token task finishes; any exception from fetching the token or
            // from registration is caught by runCatching and dropped.
            val token = FirebaseMessaging.getInstance().token.await()
            Repository.registerPushToken(token, Build.MODEL)
        }
    }

    // Auto-start the onboarding tour on first launch, when the overview is shown.
    LaunchedEffect(currentRoute) {
        // Runs each time the route becomes "overview" while no tour step is active;
        // startIfFirstRun decides for itself whether the tour should begin.
        if (currentRoute == "overview" && tour.stepIndex == null) {
            tour.startIfFirstRun()
        }
    }

    // Localised strings read once here and passed to the label and description lambdas.
    val strings = tr

    // Makes the tour controller visible to tourTarget modifiers anywhere below, including the
    // bottom tabs.
    androidx.compose.runtime.CompositionLocalProvider(LocalTour provides tour) {
        Box(Modifier.fillMaxSize()) {
            Scaffold(
                topBar = {
                    if (!isTab) {
                        // Routes missing from ALL_DESTINATIONS, such as "loans/{id}", give a null
                        // description and so an empty title.
                        val desc = ALL_DESTINATIONS.firstOrNull { it.route == currentRoute }
                            ?.description
                            ?.invoke(strings)
                        TopAppBar(
                            title = { Text(desc ?: "") },
                            navigationIcon = {
                                IconButton(
                                    onClick = { if (!navController.navigateUp()) navController.navigate("more") },
                                    modifier = Modifier.semantics { contentDescription = "Back" }
                                ) {
                                    // The icon has no description of its own because the enclosing
                                    // IconButton already exposes "Back".
                                    Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                                }
                            }
                        )
                    }
                },
                bottomBar = {
                    BottomTabs(currentRoute) { route ->
                        navController.navigateTab(route)
                    }
                },
                snackbarHost = { SnackbarHostContent(snackbarHostState) },
                containerColor = appBackground
            ) { padding ->
    NavHost(
        navController = navController,
        startDestination = startRoute,
        modifier = Modifier.padding(padding)
    ) {
        // onAdd pushes "transactions" before "transactions/new", so after the add route pops
        // itself the user is left on the transactions list.
        composable("overview") {
            OverviewScreen(
                store = store,
                onOpenTransactions = { navController.navigate("transactions") },
                onAdd = { navController.navigate("transactions"); navController.navigate("transactions/new") }
            )
        }
        // Edits go through the "transactions/{id}" route with the transaction id filled into the
        // path.
        composable("transactions") { TransactionsScreen(store, onAdd = { navController.navigate("transactions/new") }, onEdit = { id -> navController.navigate("transactions/$id") }) }
        composable("transactions/new") {
            // Timestamp of the last add request, remembered per back stack entry and starting at
            // 0.
            var lastAdd by remember { mutableStateOf(0L) }
            // Opens the add editor only if more than 2000 ms have passed since lastAdd; the pop
            // runs either way, so this route never stays on the back stack.
            LaunchedEffect(Unit) { if (System.currentTimeMillis() - lastAdd > 2_000) { lastAdd = System.currentTimeMillis(); store.openAddTransaction() }; navController.popBackStack() }
        }
        composable("transactions/{id}") { backStackEntry ->
            val id = backStackEntry.arguments?.getString("id")
            // With a null id nothing is opened, but the entry still pops itself.
            LaunchedEffect(id) { if (id!=null) store.openEditTransaction(id); navController.popBackStack() }
        }
        composable("budgets") { BudgetsScreen(store) }
        // launchSingleTop stops a repeated tap on the same More item from stacking duplicate
        // entries.
        composable("more") { MoreScreen { route -> navController.navigate(route) { launchSingleTop = true } } }
        composable("categories") { CategoriesScreen(store) }
        composable("savings") { SavingsScreen(store) }
        composable("recurring-expenses") { RecurringExpensesScreen(store) }
        // The id is URI-encoded so characters such as '/' cannot split it into extra path segments
        // and break matching against "loans/{id}".
        composable("loans") { LoansScreen(store, onOpen = { id -> navController.navigate("loans/" + android.net.Uri.encode(id)) }) }
        composable("loans/{id}") { backStackEntry ->
            val id = backStackEntry.arguments?.getString("id")?.let { android.net.Uri.decode(it) } ?: ""
            // Chooses which editor onEdit opens: the chit editor only in the chit flavor and only
            // for ids without the "mod_" prefix, otherwise the loan editor.
            val forChit = com.symedex.app.data.remote.ProductFlavors.isChitFlavor && !id.startsWith("mod_")
            ChitDetailScreen(
                store = store,
                chitId = id,
                onBack = { navController.popBackStack() },
                onLogSlot = { navController.navigate("loans") },
                onLogTransaction = { navController.navigate("transactions") },
                onEdit = { if (forChit) store.openEditChit(id) else store.openEditLoan(id) }
            )
        }
        composable("wishlist") { WishlistScreen(store) }
        composable("reports") { ReportsScreen(store) }
        // Passes the tour controller, the composable's scope and its back stack entry on to
        // SettingsDestination.
        composable("settings") { SettingsDestination(store, navController, tour, this, it) }
    }
            }
            // Declared after the Scaffold inside the Box, so the overlay draws on top of the whole
            // shell.
            TourOverlay(tour)
        }
    }
}

/**
 * Stateless tab bar: it only reads the current route and reports taps through onSelect, leaving
 * navigation to the caller.
 */
@Composable
private fun BottomTabs(currentRoute: String, onSelect: (String) -> Unit) {
    val strings = tr
    Surface(color = appSurface, shadowElevation = 8.dp) {
        Column {
        HorizontalDivider(color = appBorder)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(top = 8.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            BOTTOM_TABS.forEach { destination ->
                val selected = destination.route == currentRoute || (destination.route == "more" && MORE_DESTINATIONS.any { it.route == currentRoute })
                val label = destination.label(strings)
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .tourTarget("nav-${destination.route}")
                        .clip(RoundedCornerShape(16.dp))
                        .clickable(role = Role.Tab) { onSelect(destination.route) }
                        .semantics { this.contentDescription = label; this.selected = selected }
                        .padding(vertical = 2.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Box(
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(if (selected) appPill else Color.Transparent)
                            .padding(horizontal = 18.dp, vertical = 5.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            destination.icon,
                            contentDescription = null,
                            modifier = Modifier.size(24.dp),
                            tint = if (selected) appPillText else appTextMuted
                        )
                    }
                    Spacer(Modifier.height(4.dp))
                    Text(
                        label,
                        color = if (selected) appText else appTextMuted,
                        fontSize = 11.sp,
                        fontWeight = if (selected) androidx.compose.ui.text.font.FontWeight.Bold else androidx.compose.ui.text.font.FontWeight.Medium,
                        maxLines = 1
                    )
                }
            }
        }
        }
    }
}
