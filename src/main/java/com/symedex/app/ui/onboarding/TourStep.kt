/*
 * One tour step whose title and body are read from the given TourStrings.
 */
package com.symedex.app.ui.onboarding

import com.symedex.app.ui.i18n.TourStrings

data class TourStep(
    val target: String?,                              // null = centered card
    val title: (TourStrings) -> String,
    val body: (TourStrings) -> String,
)
