package com.symedex.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Resolves the right palette for the current theme -- use these instead of
// the raw color constants in composables so switching themes works correctly.
private val isDark
    /**
     * Reading a CompositionLocal means these getters work only during composition, and readers
     * recompose when the theme flag changes.
     */
    @Composable get() = LocalIsDarkTheme.current

val AppBackground: Color @Composable get() = if (isDark) BackgroundDark else BackgroundLight
val AppSurface: Color @Composable get() = if (isDark) SurfaceDark else SurfaceLight
val AppSurfaceRaised: Color @Composable get() = if (isDark) SurfaceDarkRaised else SurfaceLightRaised
val AppBorder: Color @Composable get() = if (isDark) BorderDark else BorderLight
val AppText: Color @Composable get() = if (isDark) TextPrimary else TextPrimaryLight
val AppTextMuted: Color @Composable get() = if (isDark) TextSecondary else TextSecondaryLight
val Accent: Color @Composable get() = if (isDark) AccentPurple else AccentPurpleLight
/**
 * The light value is inlined, not taken from a named constant.
 */
val AccentGold: Color @Composable get() = if (isDark) AccentYellow else Color(0xFFA16207)
val Expense: Color @Composable get() = if (isDark) ExpenseRed else ExpenseRedLight
/**
 * Also inlined, because Color.kt has no light warning constant.
 */
val Warning: Color @Composable get() = if (isDark) WarningAmber else Color(0xFFB45309)
val AppPill: Color @Composable get() = if (isDark) PillDark else PillLight
val AppPillText: Color @Composable get() = if (isDark) PillTextDark else PillTextLight
val Success: Color @Composable get() = if (isDark) SuccessDark else SuccessLight
