package com.symedex.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

// Local composition for dark theme detection
val LocalIsDarkTheme: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { true }

/**
 * Roles not set here keep the darkColorScheme defaults.
 */
private val MoneyManagerDarkColorScheme = darkColorScheme(
    // Primary purple
    primary = accentPurple,
    onPrimary = Color.White,

    // Secondary - using yellow accent
    secondary = accentYellow,
    onSecondary = backgroundDark,

    // Background and surfaces
    background = backgroundDark,
    onBackground = textPrimary,
    surface = surfaceDark,
    onSurface = textPrimary,
    surfaceVariant = surfaceDarkRaised,
    onSurfaceVariant = textSecondary,

    // Error - expense red
    error = expenseRed,

    // Outline
    outline = borderDark
)

private val MoneyManagerLightColorScheme = lightColorScheme(
    // Primary purple
    primary = accentPurpleLight,
    onPrimary = Color.White,

    // Secondary - using yellow accent
    secondary = accentYellowLight,
    onSecondary = surfaceLight,

    // Background and surfaces
    background = backgroundLight,
    onBackground = textPrimaryLight,
    surface = surfaceLight,
    onSurface = textPrimaryLight,
    surfaceVariant = surfaceLightRaised,
    onSurfaceVariant = textSecondaryLight,

    // Error - expense red
    error = expenseRedLight,

    // Outline
    outline = borderLight
)

/**
 * darkTheme follows the system setting unless a caller passes it to force one scheme.
 */
@Composable
fun MoneyManagerTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    val colorScheme = when {
        darkTheme -> MoneyManagerDarkColorScheme
        else -> MoneyManagerLightColorScheme
    }

    // Provided here so descendants reading LocalIsDarkTheme match the chosen scheme; outside this
    // provider they get the default true, even in light mode.
    CompositionLocalProvider(LocalIsDarkTheme provides darkTheme) {
        MaterialTheme(
            colorScheme = colorScheme,
            typography = Typography(),
            content = {
                CompositionLocalProvider(
                    LocalContentColor provides colorScheme.onBackground
                ) {
                    // Uncoloured text and icons placed outside a Surface take onBackground from
                    // the active scheme instead of the library's default content colour.
                    content()
                }
            }
        )
    }
}
