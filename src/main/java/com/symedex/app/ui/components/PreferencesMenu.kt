/*
 * Shows a button that opens a dropdown menu of language and theme choices. The only state kept
 * here is the open flag. Each item is marked chosen by comparing UserPrefs.lang or UserPrefs.theme
 * with its key. Tapping an item first closes the menu, then launches a UserPrefs write with that
 * key. Labels come from tr, so the menu reads in the current language.
 */
package com.symedex.app.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.symedex.app.ui.i18n.tr
import com.symedex.app.ui.prefs.UserPrefs
import com.symedex.app.ui.theme.accent
import com.symedex.app.ui.theme.appTextMuted
import kotlinx.coroutines.launch

/** Language and theme menu for screens shown before sign-in; choices go through UserPrefs. */
@Composable
fun PreferencesMenu() {
    // CompositionLocals can be read only during composition, so the context is captured here for
    // the click lambdas.
    val context = LocalContext.current
    // This scope is tied to the composition, so a pending write is cancelled if the menu leaves
    // the screen.
    val scope = rememberCoroutineScope()
    var open by remember { mutableStateOf(false) }
    // The keys are the values stored through UserPrefs; only the labels are translated.
    val languages = listOf("en" to tr.prefs.english, "bn" to tr.prefs.bangla)
    val themes = listOf("light" to tr.prefs.light, "dark" to tr.prefs.dark, "system" to tr.prefs.system)

    Box {
        // The icon is decorative because the text beside it names the button.
        TextButton(onClick = { open = true }) {
            Icon(Icons.Outlined.Tune, contentDescription = null, tint = accent, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text(tr.prefs.title, color = accent, fontSize = 13.sp)
        }
        // Tapping outside or pressing back also resets open.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            MenuHeading(tr.prefs.language)
            languages.forEach { (key, label) ->
                PrefItem(label, UserPrefs.lang == key) {
                    open = false
                    scope.launch { UserPrefs.setLang(context, key) }
                }
            }
            // The divider separates the language and theme groups.
            HorizontalDivider()
            MenuHeading(tr.prefs.theme)
            themes.forEach { (key, label) ->
                PrefItem(label, UserPrefs.theme == key) {
                    open = false
                    scope.launch { UserPrefs.setTheme(context, key) }
                }
            }
        }
    }
}

/**
 * A heading is plain text with no click handler, so it cannot be chosen like an item.
 */
@Composable
private fun MenuHeading(text: String) {
    Text(
        text,
        color = appTextMuted,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
    )
}

/**
 * The chosen state is shown only by the check icon, which has no content description.
 */
@Composable
private fun PrefItem(label: String, chosen: Boolean, onClick: () -> Unit) {
    DropdownMenuItem(
        text = { Text(label) },
        onClick = onClick,
        trailingIcon = { if (chosen) Icon(Icons.Outlined.Check, contentDescription = null, tint = accent) },
    )
}
