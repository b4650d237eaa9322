/*
 * Result of placing a tour card: its top, left and width.
 */
package com.symedex.app.ui.onboarding

data class CardPlacement(val top: Float, val left: Float, val width: Float)
