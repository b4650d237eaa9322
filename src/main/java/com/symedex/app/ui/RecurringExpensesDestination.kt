/*
 * Adapts a navigation destination to the recurring expenses screen, passing on only the store and
 * ignoring the animation scope and back-stack entry.
 */
package com.symedex.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.symedex.app.ui.screens.RecurringExpensesScreen

@Composable
internal fun RecurringExpensesDestination(
    store: AppStore,
    @Suppress("UNUSED_PARAMETER") animatedContentScope: AnimatedContentScope,
    @Suppress("UNUSED_PARAMETER") backStackEntry: NavBackStackEntry,
) {
    RecurringExpensesScreen(store)
}
