/*
 * Hands the language value unchanged to UserPrefs.setLang with the given context.
 */
package com.symedex.app.ui.screens

import android.content.Context
import com.symedex.app.ui.prefs.UserPrefs

internal suspend fun applyLanguage(context: Context, value: String) { UserPrefs.setLang(context, value) }
