package com.symedex.app.ui.i18n

import com.symedex.app.ui.prefs.UserPrefs

/**
 * The dictionary for the current UI language, for code outside composition (the store's
 * messages). Resolved on every call, so a language change applies to the next message.
 */
fun currentStrings(): Strings = stringsFor(UserPrefs.lang)
