@file:JvmName("StringsKt")

package com.symedex.app.ui.i18n

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/** English dictionary, built from the defaults. */
val EnStrings = Strings()

/** Language → dictionary. Add new languages here. */
fun stringsFor(lang: String): Strings = when (lang) {
    "bn" -> BnStrings
    else -> EnStrings
}

/**
 * Outside any provider this falls back to English; a static local recomposes the whole subtree
 * when the language changes.
 */
val LocalStrings: ProvidableCompositionLocal<Strings> = staticCompositionLocalOf { EnStrings }

/** Use `tr.<domain>.<key>` in composables. */
val tr: Strings
    /**
     * Reading a CompositionLocal needs a composition, so tr works only inside composables.
     */
    @Composable
    get() = LocalStrings.current
