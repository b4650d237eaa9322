/*
 * Layout pieces: a bordered card surface, a padded variant, a list row built on it, a progress
 * bar, a status pill and a header row. MoneyCard wraps MmCard, and ListCard wraps MoneyCard. The
 * border, the 14 dp corners and the surface colour are set only in MmCard, so changing them there
 * restyles every card built through these wrappers.
 */
package com.symedex.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.symedex.app.ui.theme.accent
import com.symedex.app.ui.theme.appBorder
import com.symedex.app.ui.theme.appSurface
import com.symedex.app.ui.theme.appText
import com.symedex.app.ui.theme.appTextMuted
import com.symedex.app.ui.theme.expense

/** Bordered card without inner padding; callers pad their own rows. */
@Composable
fun MmCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        color = appSurface,
        border = BorderStroke(1.dp, appBorder),
    ) {
        // Content runs in a plain Column with no padding or spacing, so any gaps between children
        // come from the caller.
        Column(content = content)
    }
}

/** Bordered card with 16 dp padding around its column. */
@Composable
fun MoneyCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // fillMaxWidth is appended after the caller's modifier, so the card takes all the width it is
    // allowed even when the caller passes its own modifier.
    MmCard(modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth().padding(16.dp), content = content)
    }
}

/** One list entry in a card: leading slot, headline and sub line, amount, trailing slot. */
@Composable
fun ListCard(
    headline: String,
    sub: String,
    amount: String,
    accent: Boolean = false,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    MoneyCard {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            if (leading != null) {
                leading()
                Spacer(Modifier.width(12.dp))
            }
            // The weight gives the text column the leftover width, which pushes the amount and the
            // trailing slot to the end of the row. Long headlines wrap inside this column rather
            // than squeezing the amount.
            Column(Modifier.weight(1f)) {
                Text(headline, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                Text(sub, color = appTextMuted, fontSize = 11.sp)
            }
            // The Boolean accent parameter switches the amount to the expense colour. Inside this
            // function it shadows the imported accent colour, so the theme accent cannot be
            // reached by that name here.
            Text(
                amount,
                color = if (accent) expense else appText,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // Trailing content follows the amount with no spacer, so the slot must supply its own
            // spacing.
            trailing?.invoke()
        }
    }
}

/** Thin progress bar; values outside 0..1 are clamped. */
@Composable
fun MoneyProgress(progress: Float, modifier: Modifier = Modifier) {
    // The progress is passed as a lambda, so the indicator reads it when drawing. The clamp keeps
    // stray values in range: 1.3 draws a full bar and -0.2 an empty one.
    LinearProgressIndicator(
        progress = { progress.coerceIn(0f, 1f) },
        modifier = modifier.fillMaxWidth().height(6.dp),
        color = accent,
        trackColor = appBorder,
    )
}

/** Small pill with text in the given colour on a faint tint of it. */
@Composable
fun StatusChip(text: String, color: Color) {
    // background comes before padding in the chain, so the tint also covers the padded area and
    // the pill is larger than its text.
    Text(
        text,
        color = color,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .background(color.copy(alpha = 0.14f), CircleShape)
            .padding(horizontal = 10.dp, vertical = 4.dp),
    )
}

/** Screen title with an optional subtitle and actions at the end. */
@Composable
fun PageHeader(
    title: String,
    subtitle: String? = null,
    actions: (@Composable RowScope.() -> Unit)? = null,
) {
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            // Blank subtitles are dropped just like null ones. isNullOrBlank also smart-casts
            // subtitle to a non-null String for the Text call.
            if (!subtitle.isNullOrBlank()) Text(subtitle, color = appTextMuted, fontSize = 13.sp)
        }
        // invoke(this) runs the actions in this Row's scope, so they can use weight or alignment
        // modifiers.
        actions?.invoke(this)
    }
}

@Composable
fun SectionTitle(title: String, sub: String? = null, action: (@Composable () -> Unit)? = null) {
    // The wrapper lambda is never null, so PageHeader always invokes it; with no action it draws
    // nothing.
    PageHeader(title, sub) { action?.invoke() }
}
