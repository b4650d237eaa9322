package com.symedex.app.ui.onboarding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.symedex.app.ui.i18n.TourStrings

/**
 * index is a position in TOUR_STEPS. With seven steps, lastIndex is 6, so only index 6 shows the
 * done label.
 */
internal class TourNextOrDoneLabel(
    private val index: Int,
    private val strings: TourStrings,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // The last step shows "done" instead of "next".
        Text(
            if (index == TOUR_STEPS.lastIndex) strings.done else strings.next,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
