/*
 * Shared button styles and icon glyphs. The two filled buttons and the outlined button all use 12
 * dp rounded corners, and the filled ones pair the accent colour with white content. The month
 * arrows and the delete glyph are bare icons with no click handling of their own.
 */
package com.symedex.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.symedex.app.ui.i18n.tr
import com.symedex.app.ui.theme.accent
import com.symedex.app.ui.theme.appBorder
import com.symedex.app.ui.theme.appText

/** Filled accent button; callers name the text either `text` or `label`. */
@Composable
fun PrimaryAction(
    text: String = "",
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    label: String = text,
) {
    // label defaults to text, so a caller may pass either one. If both are given, label wins: text
    // = "Save", label = "Done" shows "Done". Passing neither shows an empty string.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = Color.White),
    ) {
        Text(label, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Outlined secondary button. */
@Composable
fun OutlineAction(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        border = BorderStroke(1.dp, appBorder),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = appText),
    ) {
        Text(text, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}

enum class MmButtonVariant { Primary }

/** Button with an optional leading icon. */
@Composable
fun MmButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: MmButtonVariant = MmButtonVariant.Primary,
    icon: (@Composable () -> Unit)? = null,
) {
    // Same shape and colours as PrimaryAction, but there is no enabled parameter, so the button is
    // always clickable.
    Button(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = Color.White),
    ) {
        // The 6 dp gap is added only with an icon, so a text-only button has no leading space.
        if (icon != null) {
            icon()
            Spacer(Modifier.width(6.dp))
        }
        Text(text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Delete glyph; the surrounding button carries the description. */
@Composable
fun BinIcon(tint: Color = LocalContentColor.current, modifier: Modifier = Modifier) {
    // The tint defaults to the ambient content colour. Inside a Material button it therefore
    // follows that button's contentColor, including its disabled shade.
    Icon(Icons.Outlined.Delete, contentDescription = null, tint = tint, modifier = modifier)
}

@Composable
fun PreviousMonthIcon() {
    // Unlike BinIcon, the arrows carry their own descriptions from tr and are always tinted with
    // the accent colour. The auto-mirrored icons flip in right-to-left layouts, so "previous"
    // still points toward the start.
    Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = tr.common.previousMonth, tint = accent)
}

@Composable
fun NextMonthIcon() {
    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = tr.common.nextMonth, tint = accent)
}
