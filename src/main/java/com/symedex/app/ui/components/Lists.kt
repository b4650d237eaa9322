/*
 * Builds settings-style lists. ListGroup draws a titled, bordered card, ListRow fills it, and
 * RowDivider goes between rows. IconTile places an icon on a tinted square. Tone.color turns a
 * tone into a colour. It reads the theme for most tones and uses fixed colours for Blue and Rose.
 * IconTile, and through it ListRow, use this mapping. A destructive ListRow replaces its tone with
 * Red and colours its title with expense, so the icon and text match.
 */
package com.symedex.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.symedex.app.ui.theme.accent
import com.symedex.app.ui.theme.accentGold
import com.symedex.app.ui.theme.appBorder
import com.symedex.app.ui.theme.appSurface
import com.symedex.app.ui.theme.appTextMuted
import com.symedex.app.ui.theme.expense
import com.symedex.app.ui.theme.success

/** The colour each tone stands for in the current theme. */
internal val Tone.color: Color
    /**
     * The when has no else branch, so it must cover every Tone; adding a tone requires a case here
     * before the code compiles.
     */
    @Composable get() = when (this) {
        Tone.Violet -> accent
        Tone.Green -> success
        Tone.Amber -> accentGold
        // Blue and Rose are fixed colours and do not follow the theme like the other tones.
        Tone.Blue -> Color(0xFF3B82F6)
        Tone.Rose -> Color(0xFFF43F5E)
        Tone.Slate -> appTextMuted
        Tone.Red -> expense
    }

/** Titled group of rows in one bordered card. */
@Composable
fun ListGroup(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The 8dp spacing separates the small title from its card.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            title,
            color = appTextMuted,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = 4.dp),
        )
        // Surface clips its content to the 14dp rounded shape, so row ripples stay inside the
        // card's corners.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = appSurface,
            border = BorderStroke(1.dp, appBorder),
        ) {
            // Rows stack with no gaps; callers place RowDivider between them.
            Column(content = content)
        }
    }
}

/** Icon on a faint square of its tone. */
@Composable
fun IconTile(icon: ImageVector, tone: Tone = Tone.Slate) {
    // The colour is read once and used for both the faint fill and the icon tint.
    val color = tone.color
    // The tile is 36dp and the icon 20dp, leaving 8dp of tinted margin on each side. The fill is
    // the tone at 14% alpha.
    Box(
        Modifier.size(36.dp).background(color.copy(alpha = 0.14f), RoundedCornerShape(10.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is decorative because the row title carries the meaning.
        Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(20.dp))
    }
}

/** Row inside a ListGroup; clickable when onClick is set, destructive rows are red. */
@Composable
fun ListRow(
    title: String,
    icon: ImageVector? = null,
    tone: Tone = Tone.Slate,
    subtitle: String? = null,
    value: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null,
    destructive: Boolean = false,
) {
    // clickable comes before padding, so the whole row, padding included, is the touch target and
    // ripple area. A null onClick adds no click handling.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The tile and its spacer appear only together, so rows without an icon start their text
        // at the 16dp inset.
        if (icon != null) {
            IconTile(icon, if (destructive) Tone.Red else tone)
            Spacer(Modifier.width(14.dp))
        }
        // The weighted column takes the free width, which pushes any value slot to the right end.
        Column(Modifier.weight(1f)) {
            Text(
                title,
                color = if (destructive) expense else Color.Unspecified,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
            )
            // A blank subtitle, such as spaces only, is treated like null and not drawn.
            if (!subtitle.isNullOrBlank()) Text(subtitle, color = appTextMuted, fontSize = 13.sp)
        }
        // The spacer only appears with a value, so a row without one uses its full width for the
        // text.
        if (value != null) {
            Spacer(Modifier.width(8.dp))
            value()
        }
    }
}

/**
 * The divider is inset 16dp at the start to match the rows' horizontal padding, and runs to the
 * right edge.
 */
@Composable
fun RowDivider() {
    HorizontalDivider(Modifier.padding(start = 16.dp), thickness = 1.dp, color = appBorder)
}
