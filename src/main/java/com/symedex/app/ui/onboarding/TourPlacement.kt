package com.symedex.app.ui.onboarding

import kotlin.math.max
import kotlin.math.min

/** Places the tour card below the target, above it if there is no room, centered when there is no target. */
fun placeTourCard(
    target: TargetBounds?,
    screenWidth: Float,
    screenHeight: Float,
    cardHeight: Float,
    maxCardWidth: Float,
    margin: Float,
    gap: Float,
): CardPlacement {
    val cardW = min(maxCardWidth, screenWidth - margin * 2)
    if (target == null) {
        return CardPlacement(top = max(margin, (screenHeight - cardHeight) / 2), left = (screenWidth - cardW) / 2, width = cardW)
    }
    var top = target.bottom + gap
    // The negated test also sends NaN positions to the fallback.
    if (!(top + cardHeight <= screenHeight - margin)) {
        top = target.top - gap - cardHeight
        // When neither side fits, pin to the bottom margin, or to the top margin if the card is
        // taller than the screen.
        if (!(top >= margin)) top = max(margin, screenHeight - cardHeight - margin)
    }
    val cx = (target.left + target.right) / 2
    // Example: screen 400, card 300, margin 16 keeps left within 16..84.
    val left = (cx - cardW / 2).coerceIn(margin, screenWidth - cardW - margin)
    return CardPlacement(top, left, cardW)
}
