/*
 * Builds the app's Material 3 theme from two fixed color schemes and picks one by a dark-mode
 * flag. The wrapper publishes that flag through LocalIsDarkTheme, hands the chosen scheme and
 * default typography to MaterialTheme, and sets onBackground as the inherited content color.
 */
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
 * Any color role not named here keeps the darkColorScheme default; onSecondary reuses the dark
 * background for content drawn on the yellow secondary.
 */
private val MoneyManagerDarkColorScheme = darkColorScheme(
    // Primary purple
    primary = AccentPurple,
    onPrimary = Color.White,

    // Secondary - using yellow accent
    secondary = AccentYellow,
    onSecondary = BackgroundDark,

    // Background and surfaces
    background = BackgroundDark,
    onBackground = TextPrimary,
    surface = SurfaceDark,
    onSurface = TextPrimary,
    surfaceVariant = SurfaceDarkRaised,
    onSurfaceVariant = TextSecondary,

    // Error - expense red
    error = ExpenseRed,

    // Outline
    outline = BorderDark
)

/**
 * Mirrors the dark scheme role for role, so switching themes changes only colors, never which
 * roles are customised.
 */
private val MoneyManagerLightColorScheme = lightColorScheme(
    // Primary purple
    primary = AccentPurpleLight,
    onPrimary = Color.White,

    // Secondary - using yellow accent
    secondary = AccentYellowLight,
    onSecondary = SurfaceLight,

    // Background and surfaces
    background = BackgroundLight,
    onBackground = TextPrimaryLight,
    surface = SurfaceLight,
    onSurface = TextPrimaryLight,
    surfaceVariant = SurfaceLightRaised,
    onSurfaceVariant = TextSecondaryLight,

    // Error - expense red
    error = ExpenseRedLight,

    // Outline
    outline = BorderLight
)

/**
 * darkTheme follows the system setting unless the caller passes a value to force either scheme.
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

    // Without this provider, readers of LocalIsDarkTheme would get its default of true even in
    // light mode; because the local is static, changing the flag recomposes all of content.
    CompositionLocalProvider(LocalIsDarkTheme provides darkTheme) {
        MaterialTheme(
            colorScheme = colorScheme,
            typography = Typography(),
            content = {
                CompositionLocalProvider(
                    LocalContentColor provides colorScheme.onBackground
                ) {
                    // Text and icons without an explicit color take onBackground from the provider
                    // above.
                    content()
                }
            }
        )
    }
}
