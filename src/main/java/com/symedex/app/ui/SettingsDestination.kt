/*
 * Adapts a navigation destination to the settings screen, giving it the store and a callback that
 * switches tabs and then starts the onboarding tour.
 */
package com.symedex.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.symedex.app.ui.onboarding.TourController
import com.symedex.app.ui.screens.SettingsScreen

@Composable
internal fun SettingsDestination(
    store: AppStore,
    navController: NavHostController,
    tour: TourController,
    @Suppress("UNUSED_PARAMETER") animatedContentScope: AnimatedContentScope,
    @Suppress("UNUSED_PARAMETER") backStackEntry: NavBackStackEntry,
) {
    // Go back to the overview tab before restarting the onboarding tour
    val onShowTour = remember(navController, tour) {
        {
            navController.navigateTab("overview")
            tour.start()
        }
    }
    // The callback is remembered against both the controller and the tour, so the settings screen
    // gets the same instance across recompositions until either changes.
    SettingsScreen(store, onShowTour)
}
