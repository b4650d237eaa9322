/*
 * Hands the theme value unchanged to UserPrefs.setTheme; being suspend, it must run from a
 * coroutine.
 */
package com.symedex.app.ui.screens

import android.content.Context
import com.symedex.app.ui.prefs.UserPrefs

internal suspend fun applyTheme(context: Context, value: String) {
                        UserPrefs.setTheme(context, value)
                    }
