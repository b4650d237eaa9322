/*
 * Maps each semantic color role to a dark or light value chosen by LocalIsDarkTheme, read through
 * the private isDark getter. Every getter is @Composable and reads the composition local, so
 * composables using them pick up the new value when the provided theme flag changes.
 */
package com.symedex.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Resolves the right palette for the current theme -- use these instead of
// the raw color constants in composables so switching themes works correctly.
private val isDark
    /**
     * Read afresh on each access, so it only works inside composition.
     */
    @Composable get() = LocalIsDarkTheme.current

val appBackground: Color @Composable get() = if (isDark) BackgroundDark else BackgroundLight
val appSurface: Color @Composable get() = if (isDark) SurfaceDark else SurfaceLight
val appSurfaceRaised: Color @Composable get() = if (isDark) SurfaceDarkRaised else SurfaceLightRaised
val appBorder: Color @Composable get() = if (isDark) BorderDark else BorderLight
val appText: Color @Composable get() = if (isDark) TextPrimary else TextPrimaryLight
val appTextMuted: Color @Composable get() = if (isDark) TextSecondary else TextSecondaryLight
val accent: Color @Composable get() = if (isDark) AccentPurple else AccentPurpleLight
/**
 * The light value here is an inline literal rather than AccentYellowLight.
 */
val accentGold: Color @Composable get() = if (isDark) AccentYellow else Color(0xFFA16207)
val expense: Color @Composable get() = if (isDark) ExpenseRed else ExpenseRedLight
val warning: Color @Composable get() = if (isDark) WarningAmber else Color(0xFFB45309)
val appPill: Color @Composable get() = if (isDark) PillDark else PillLight
val appPillText: Color @Composable get() = if (isDark) PillTextDark else PillTextLight
val success: Color @Composable get() = if (isDark) SuccessDark else SuccessLight
/**
 * danger delegates to expense, so the two always resolve to the same color in both themes.
 */
val danger: Color @Composable get() = expense
/**
 * budgetMid delegates to warning, so changing warning's values changes this one too.
 */
val budgetMid: Color @Composable get() = warning
