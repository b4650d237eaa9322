package com.symedex.app.ui.onboarding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.symedex.app.ui.i18n.TourStrings
import com.symedex.app.ui.theme.appTextMuted

/**
 * Skip button content. The button's RowScope receiver arrives as the invoke parameter. Text and
 * icon sit side by side.
 */
internal class TourSkipContent(private val strings: TourStrings) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(strings.skip, color = appTextMuted, fontSize = 13.sp)
        // No content description: the skip text beside it already names the action, so the icon is
        // decorative.
        Icon(
            Icons.Outlined.Close,
            null,
            Modifier.size(16.dp),
            tint = appTextMuted,
        )
    }
}
