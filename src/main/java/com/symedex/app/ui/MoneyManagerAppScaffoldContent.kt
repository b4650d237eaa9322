/*
 * Maps each route string to its destination screen inside one navigation host, handing each screen
 * only the shared objects it uses: the app store, the nav controller, the tour controller, or a
 * mix of these. The constructor fixes these dependencies and the start route, and each call to
 * invoke builds the graph with the padding it is given.
 */
package com.symedex.app.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.compose.NavHost

import com.symedex.app.ui.onboarding.TourController

/**
 * Scaffold body of the app: hosts the navigation graph inside the scaffold's content
 * padding, starting at [startRoute].
 */
internal class MoneyManagerAppScaffoldContent(
    private val navController: NavHostController,
    private val startRoute: String,
    private val store: AppStore,
    private val tour: TourController,
) {
    /**
     * As an operator, an instance can be called directly, for example content(padding).
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        val contentPadding = Modifier.padding(padding)
        // startRoute should equal one of the route strings registered below, or the graph has no
        // matching start screen.
        NavHost(
            navController = navController,
            startDestination = startRoute,
            modifier = contentPadding,
        ) {
            // Each destination gets the composable block's scope (this) and its back stack entry
            // (it).
            composable("overview") { OverviewDestination(store, this, it) }
            composable("transactions") { TransactionsDestination(store, this, it) }
            composable("budgets") { BudgetsDestination(store, this, it) }
            // The "more" screen gets the nav controller rather than the store, so it can move to
            // other routes.
            composable("more") { MoreDestination(navController, this, it) }
            // Settings is the only destination given the tour controller.
            composable("settings") { SettingsDestination(store, navController, tour, this, it) }
            composable("categories") { CategoriesDestination(store, this, it) }
            composable("savings") { SavingsDestination(store, this, it) }
            composable("recurring-expenses") { RecurringExpensesDestination(store, this, it) }
            composable("loans") { LoansDestination(store, this, it) }
            composable("wishlist") { WishlistDestination(store, this, it) }
            composable("reports") { ReportsDestination(store, this, it) }
        }
    }
}
