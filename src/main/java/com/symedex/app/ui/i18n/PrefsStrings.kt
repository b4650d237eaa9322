package com.symedex.app.ui.i18n

/** Localizable strings for the Theme & Language preferences screen. */
data class PrefsStrings(
    val title: String = "Theme & language",
    val theme: String = "Theme",
    val light: String = "Light",
    val dark: String = "Dark",
    val system: String = "System",
    val language: String = "Language",
    val english: String = "English",
    val bangla: String = "বাংলা",
)
