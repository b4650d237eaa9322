/*
 * Adapts a navigation destination to the more screen, handing it a route-opening callback instead
 * of the navigation controller itself.
 */
package com.symedex.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.symedex.app.ui.screens.MoreScreen

@Composable
internal fun MoreDestination(
    navController: NavHostController,
    @Suppress("UNUSED_PARAMETER") animatedContentScope: AnimatedContentScope,
    @Suppress("UNUSED_PARAMETER") backStackEntry: NavBackStackEntry,
) {
    // Keyed on the controller, so the lambda keeps its identity across recompositions until the
    // controller changes.
    val open = remember(navController) { { route: String -> navController.navigate(route) } }
    MoreScreen(open)
}
