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
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // The padding goes on the NavHost once, so every destination sits inside the scaffold's
        // bars without handling the insets itself.
        val contentPadding = Modifier.padding(padding)
        // startRoute must equal one of the route strings registered below, because Navigation
        // rejects a graph whose start destination is not in it.
        NavHost(
            navController = navController,
            startDestination = startRoute,
            modifier = contentPadding,
        ) {
            // These strings are the targets passed to navigate, so renaming one breaks every
            // caller.
            composable("overview") { OverviewDestination(store) }
            composable("transactions") { TransactionsDestination(store) }
            composable("budgets") { BudgetsDestination(store) }
            composable("more") { MoreDestination(navController) }
            composable("settings") { SettingsDestination(store, navController, tour) }
            composable("categories") { CategoriesDestination(store) }
            composable("savings") { SavingsDestination(store) }
            composable("recurring-expenses") { RecurringExpensesDestination(store) }
            composable("loans") { LoansDestination(store) }
            composable("wishlist") { WishlistDestination(store) }
            composable("reports") { ReportsDestination(store) }
        }
    }
}
