package com.symedex.app.ui.components

/** Semantic colour tones. */
enum class Tone { Violet, Green, Amber, Blue, Rose, Slate, Red }
