package com.symedex.app.ui.onboarding

import androidx.compose.animation.core.animateRectAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.symedex.app.ui.i18n.tr
import com.symedex.app.ui.theme.accent
import com.symedex.app.ui.theme.appSurface

// Contextual product tour.
//
// Each step points at a named target. The overlay dims the screen with a
// "cutout" lit around the target and anchors a short explainer card next to
// it. Targets opt in via `tourTarget(key)`; the overlay looks their bounds up
// in the controller's registry, so a step whose target isn't registered shows
// its card without a spotlight.

internal const val PREFS = "onboarding"
internal const val DONE_KEY = "tour_android_done_at"

/** The tour steps in order. A null target shows the card without a spotlight. */
val TOUR_STEPS: List<TourStep> = listOf(
    TourStep(null, { it.welcomeTitle }, { it.welcomeBody }),
    TourStep("overview-balance", { it.balanceTitle }, { it.balanceBody }),
    TourStep("nav-transactions", { it.transactionsTitle }, { it.transactionsBody }),
    TourStep("nav-budgets", { it.budgetsTitle }, { it.budgetsBody }),
    TourStep("nav-more", { it.moreTitle }, { it.moreBody }),
    TourStep("nav-settings", { it.settingsTitle }, { it.settingsBody }),
    TourStep(null, { it.finishTitle }, { it.finishBody }),
)

/** The hosted tour controller, or null when no tour is available. */
val LocalTour = staticCompositionLocalOf<TourController?> { null }

/** Registers this composable's bounds as a tour target under [key]. */
fun Modifier.tourTarget(key: String): Modifier = composed {
    val tour = LocalTour.current
    // Without a hosted controller, the modifier is returned unchanged and nothing is registered.
    if (tour == null) this
    else this.onGloballyPositioned { coordinates ->
        tour.targets[key] = coordinates.boundsInRoot()
    }
}

/** The overlay hosted at the root of the shell. Draws above everything and
 * eats all input while active. */
@Composable
fun TourOverlay(controller: TourController) {
    // A null step index means no tour is running, so nothing is drawn.
    val index = controller.stepIndex ?: return
    val step = TOUR_STEPS[index]
    val s = tr.tour
    val density = LocalDensity.current

    var cardHeight by remember { mutableIntStateOf(0) }
    val pad = with(density) { 6.dp.toPx() }
    // A step whose key was never registered gets a null cutout. It shows no spotlight, and the
    // card is placed without a target.
    val target = step.target?.let { controller.targets[it] }
    // The cutout is padded by 6dp on each side. At a density of 1, a 100×40 target becomes a
    // 112×52 hole.
    val cutout = target?.let {
        Rect(
            it.left - pad, it.top - pad, it.right + pad, it.bottom + pad
        )
    }
    // With no cutout this animates toward Rect.Zero. The next real target then grows out of the
    // top-left corner rather than from the previous spotlight.
    val animated by animateRectAsState(
        targetValue = cutout ?: Rect.Zero, label = "spotlight"
    )

    // The empty clickable without indication takes every tap, so nothing under the overlay reacts
    // while a step is showing.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .semantics { paneTitle = s.welcomeTitle }
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = {},
            )
    ) {
        val scrim = Color(0xFF080612).copy(alpha = 0.62f)
        val accentColor = accent

        // Dim everything but a rounded cutout around the target. The canvas
        // needs an offscreen layer so BlendMode.Clear actually punches through.
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
        ) {
            // Order matters: the scrim goes down first, the Clear pass then erases it inside the
            // cutout, and the accent outline is drawn last so it sits on top of the hole.
            drawRect(scrim)
            // This tests the live cutout, not the animated rect, so the zero rect is never drawn.
            if (cutout != null) {
                val corner = CornerRadius(16.dp.toPx())
                drawRoundRect(
                    color = Color.Black,
                    topLeft = Offset(animated.left, animated.top),
                    size = Size(animated.width, animated.height),
                    cornerRadius = corner,
                    blendMode = BlendMode.Clear,
                )
                drawRoundRect(
                    color = accentColor,
                    topLeft = Offset(animated.left, animated.top),
                    size = Size(animated.width, animated.height),
                    cornerRadius = corner,
                    style = Stroke(width = 2.dp.toPx()),
                )
            }
        }

        // Anchor the card next to the target.
        val cardWidth = with(density) { 340.dp.toPx() }
        val margin = with(density) { 14.dp.toPx() }
        val gap = with(density) { 12.dp.toPx() }
        // cardHeight is 0 until the card is first measured, and a card shorter than 200dp still
        // counts as 200dp. At a density of 2, any card under 400px is placed as if it were 400px
        // tall.
        val cardH = cardHeight.toFloat().coerceAtLeast(with(density) { 200.dp.toPx() })
        val screenW = with(density) { maxWidth.toPx() }
        val screenH = with(density) { maxHeight.toPx() }

        // Placement uses the final cutout, not the animated one, so the card moves to its new spot
        // at once while the spotlight is still gliding there.
        val placement = placeTourCard(
            cutout?.let { TargetBounds(it.left, it.top, it.right, it.bottom) },
            screenW, screenH, cardH, cardWidth, margin, gap,
        )

        Surface(
            shape = RoundedCornerShape(20.dp),
            color = appSurface,
            shadowElevation = 12.dp,
            modifier = Modifier
                .offset { IntOffset(placement.left.toInt(), placement.top.toInt()) }
                .width(with(density) { placement.width.toDp() })
                .onSizeChanged { cardHeight = it.height }
                .semantics { liveRegion = LiveRegionMode.Polite },
        ) {
            Column(Modifier.padding(20.dp)) {
                Text(step.title(s), style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(8.dp))
                Text(step.body(s), style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(16.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The counter is 1-based, so the first step reads "1 / 7".
                    Text("${index + 1} / ${TOUR_STEPS.size}", style = MaterialTheme.typography.labelMedium)
                    Spacer(Modifier.weight(1f))
                    TextButton(onClick = controller::finish) { TourSkipContent(s)(this) }
                    // The first step has nothing to go back to.
                    if (index > 0) TextButton(onClick = TourBackAction(controller)) { TourBackLabel(s)(this) }
                    Button(onClick = TourNextAction(controller)) {
                        // On the last step the same button shows the done label.
                        TourNextOrDoneLabel(index, s)(this)
                    }
                }
            }
        }
    }
}
