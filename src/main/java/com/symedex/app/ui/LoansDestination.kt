/*
 * Adapts a navigation destination to the loans screen, passing on only the store and ignoring the
 * animation scope and back-stack entry.
 */
package com.symedex.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.symedex.app.ui.screens.LoansScreen

@Composable
internal fun LoansDestination(
    store: AppStore,
    @Suppress("UNUSED_PARAMETER") animatedContentScope: AnimatedContentScope,
    @Suppress("UNUSED_PARAMETER") backStackEntry: NavBackStackEntry,
) {
    LoansScreen(store)
}
