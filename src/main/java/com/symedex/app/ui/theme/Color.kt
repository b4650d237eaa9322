package com.symedex.app.ui.theme

import androidx.compose.ui.graphics.Color

// ── Dark palette ────────────────────────────────────────────────────────────
val BackgroundDark = Color(0xFF0F1218)   // Page background
/**
 * Dark surfaces step up from the page background through cards to raised cells, so layering stays
 * visible without shadows.
 */
val SurfaceDark = Color(0xFF181C25)   // Cards (slightly raised)
val SurfaceDarkRaised = Color(0xFF222834)   // Secondary cells / inputs bg
val BorderDark = Color(0xFF272D39)   // Subtle borders / dividers
val AccentPurple = Color(0xFF8B5CF6)   // Primary brand accent
val AccentYellow = Color(0xFFFACC15)   // Secondary emphasis (stat numbers)
val ExpenseRed = Color(0xFFF05252)   // Expenses / destructive
/**
 * Warning has no light constant here; its light value is inlined in Palette.
 */
val WarningAmber = Color(0xFFFBBF24)   // Overspent / warnings
val TextPrimary = Color(0xFFF2F3F7)   // Body text on dark
val TextSecondary = Color(0xFFA4AAB9)   // Muted labels / captions
val PillDark = Color(0xFF2E2752)   // Account-pill background (dark)
val PillTextDark = Color(0xFFDDD6FE)   // Account-pill text (dark)
/**
 * Pairs with SuccessLight through the Success getter.
 */
val SuccessDark = Color(0xFF34D399)   // Success, completed (dark)

// ── Light palette ───────────────────────────────────────────────────────────
val BackgroundLight = Color(0xFFF5F5F8)   // Cool greyish page background
/**
 * Each light constant mirrors a dark one, and Palette chooses between the pair. A new color needs
 * both variants plus a getter there.
 */
val SurfaceLight = Color(0xFFFFFFFF)   // Pure white cards
val SurfaceLightRaised = Color(0xFFEFEFF4)   // Secondary fill - slight lavender grey
val BorderLight = Color(0xFFE6E6EE)   // Subtle borders - visible on near-white
val AccentPurpleLight = Color(0xFF7C3AED)   // Slightly deeper purple
val AccentYellowLight = Color(0xFFCA8A04)   // Darker yellow for contrast on white
val ExpenseRedLight = Color(0xFFDC2626)   // Deeper red for light bg
val TextPrimaryLight = Color(0xFF15151F)   // Dark navy text
val TextSecondaryLight = Color(0xFF5D6273)   // Darker muted text
val PillLight = Color(0xFFEDE7FD)   // Account-pill background (light)
val PillTextLight = Color(0xFF5B21B6)   // Account-pill text (light)
val SuccessLight = Color(0xFF15803D)   // Success (light)
