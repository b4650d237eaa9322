/*
 * Route entry whose label and description are read from a Strings instance when called;
 * description defaults to empty.
 */
package com.symedex.app.ui

import androidx.compose.ui.graphics.vector.ImageVector
import com.symedex.app.ui.components.Tone
import com.symedex.app.ui.i18n.Strings

data class Destination(
    val route: String,
    val label: (Strings) -> String,
    val icon: ImageVector,
    val tone: Tone = Tone.Violet,
    val description: (Strings) -> String = { "" },
)
