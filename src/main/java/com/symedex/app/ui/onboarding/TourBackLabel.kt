/*
 * Renders the back string from TourStrings as Material3 text in the appText color; invoke takes
 * the row scope as an ordinary parameter rather than as a receiver.
 */
package com.symedex.app.ui.onboarding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.symedex.app.ui.i18n.TourStrings
import com.symedex.app.ui.theme.appText

internal class TourBackLabel(private val strings: TourStrings) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(strings.back, color = appText)
    }
}
