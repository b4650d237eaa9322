package com.symedex.app.ui.onboarding

/** Target element bounds. */
data class TargetBounds(val left: Float, val top: Float, val right: Float, val bottom: Float)
