/*
 * Renders the Material 3 snackbar host for the given state, so snackbars shown through that state
 * appear here.
 */
package com.symedex.app.ui

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

@Composable
internal fun SnackbarHostContent(
    snackbarHostState: SnackbarHostState,
) {
    SnackbarHost(snackbarHostState)
}
