/*
 * Category selection and editing built on AppStore. CategoryPicker lists the store's categories of
 * one type in a dropdown, and its last entry opens CategoryDialog to add a category.
 * CategoryDialog keeps name, type and colour as local state and, on save, hands them to the
 * store's add or update call. Colours travel as hex strings; parseHex turns them into Compose
 * colours, with a muted fallback wherever parsing fails. CategoryDot stands apart: it derives a
 * colour from a name alone.
 */
package com.symedex.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.symedex.app.ui.AppStore
import com.symedex.app.ui.CategoryItem
import com.symedex.app.ui.categoryLabel
import com.symedex.app.ui.i18n.tr
import com.symedex.app.ui.theme.appBorder
import com.symedex.app.ui.theme.appText
import com.symedex.app.ui.theme.appTextMuted

// Colours offered for a category, stored as #RRGGBB.
private val CATEGORY_COLORS = listOf(
    "#8B5CF6", "#10B981", "#F59E0B", "#3B82F6", "#F43F5E", "#EF4444", "#14B8A6", "#6B7280",
)

/**
 * parseColor throws on strings it cannot read. runCatching turns that into null, so callers can
 * fall back to a theme colour.
 */
private fun parseHex(hex: String?): Color? =
    runCatching { Color(android.graphics.Color.parseColor(hex)) }.getOrNull()

/**
 * Chooses one of the store's categories of the given type ("expense" or "income") and reports its
 * id. The last menu entry adds a new category of that type and selects it once created.
 */
@Composable
fun CategoryPicker(
    store: AppStore,
    type: String,
    selected: String?,
    onSelect: (String) -> Unit,
    label: String = tr.common.category,
) {
    var expanded by remember { mutableStateOf(false) }
    var creating by remember { mutableStateOf(false) }
    // Both values are recomputed from store.categories on each recomposition. options is limited
    // to the type, but current searches all categories. A selected id of the other type therefore
    // still shows its name, while a null or unknown id shows the placeholder.
    val options = store.categories.filter { it.type == type }
    val current = store.categories.firstOrNull { it.id == selected }

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, color = appTextMuted, fontSize = 12.sp)
        Box {
            OutlinedButton(
                onClick = { expanded = true },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                shape = RoundedCornerShape(14.dp),
                border = BorderStroke(1.dp, appBorder),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = appText),
            ) {
                current?.let {
                    CategorySwatch(it.color)
                    Spacer(Modifier.width(8.dp))
                }
                Text(
                    current?.let { categoryLabel(it.name) } ?: tr.common.selectCategory,
                    modifier = Modifier.weight(1f),
                    fontSize = 14.sp,
                )
            }
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                // With no matching categories a disabled hint appears, but the add entry below is
                // still offered.
                if (options.isEmpty()) {
                    DropdownMenuItem(text = { Text(tr.common.noCategories, color = appTextMuted) }, onClick = {}, enabled = false)
                }
                // Choosing an entry reports its id and closes the menu in the same click.
                options.forEach { c ->
                    DropdownMenuItem(
                        text = { Text(categoryLabel(c.name)) },
                        leadingIcon = { CategorySwatch(c.color) },
                        onClick = { onSelect(c.id); expanded = false },
                    )
                }
                // The menu closes and the dialog opens in the same click.
                DropdownMenuItem(
                    text = { Text(tr.common.newCategoryItem) },
                    onClick = { expanded = false; creating = true },
                )
            }
        }
    }
    if (creating) {
        // The dialog always opens in create mode with the picker's type preselected. onCreated
        // selects the new id whenever the store invokes it, and dismissing clears the flag so the
        // dialog leaves composition.
        CategoryDialog(store, null, type, onCreated = { onSelect(it.id) }) { creating = false }
    }
}

@Composable
private fun CategorySwatch(color: String?) {
    // A category with no colour gets the palette's last value, and an unparsable colour falls back
    // to appTextMuted.
    Box(Modifier.size(12.dp).background(parseHex(color ?: "#6B7280") ?: appTextMuted, CircleShape))
}

/**
 * Adds a category (editing == null) or edits the name and colour of an existing one. A new
 * category's type starts as [type]; an existing category's type is fixed.
 */
@Composable
fun CategoryDialog(
    store: AppStore,
    editing: CategoryItem?,
    type: String = "expense",
    onCreated: (CategoryItem) -> Unit = {},
    onDismiss: () -> Unit,
) {
    // These remember calls have no keys. The fields are read from editing only when the dialog
    // first enters composition, and a different editing passed later does not reset them.
    var name by remember { mutableStateOf(editing?.name ?: "") }
    var kind by remember { mutableStateOf(editing?.type ?: type) }
    var color by remember { mutableStateOf(editing?.color ?: CATEGORY_COLORS.first()) }

    // Save is enabled only when the name has non-blank text, so the trimmed name sent to the store
    // is never empty. onDismiss runs as soon as the store call returns and does not wait for
    // onCreated.
    FormDialog(
        title = if (editing == null) tr.categories.newTitle else tr.categories.editTitle,
        saveLabel = if (editing == null) tr.common.create else tr.common.save,
        canSave = name.isNotBlank(),
        onDismiss = onDismiss,
        onSave = {
            if (editing == null) store.addCategory(name.trim(), kind, color, onCreated)
            else store.updateCategory(editing.id, name.trim(), color)
            onDismiss()
        },
    ) {
        FormField(name, { name = it }, tr.common.name)
        // The type chips appear only when adding, and updateCategory is never given kind, so an
        // edit cannot change a category's type.
        if (editing == null) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf("expense" to tr.common.expense, "income" to tr.common.income).forEach { (key, text) ->
                    FilterChip(
                        selected = kind == key,
                        onClick = { kind = key },
                        label = { Text(text) },
                        modifier = Modifier.heightIn(min = 44.dp),
                    )
                }
            }
        } else {
            Text(tr.categories.typeLocked, color = appTextMuted, fontSize = 12.sp)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The selected swatch gets a ring in the text colour. The match ignores case, so a
            // stored lowercase hex still rings its palette entry. A stored colour outside the
            // palette leaves no swatch ringed but is kept unless another swatch is tapped.
            CATEGORY_COLORS.forEach { hex ->
                Box(
                    Modifier
                        .size(24.dp)
                        .background(parseHex(hex) ?: appTextMuted, CircleShape)
                        .border(2.dp, if (hex.equals(color, ignoreCase = true)) appText else Color.Transparent, CircleShape)
                        .clickable { color = hex }
                        .semantics { contentDescription = hex },
                )
            }
        }
    }
}

/** Colour dot for a category known only by name: the same name always gets the same tone. */
@Composable
fun CategoryDot(category: String, modifier: Modifier = Modifier) {
    // hashCode can be negative, so floorMod rather than % keeps the index in range. For example, a
    // hash of -7 with 5 tones gives index 3, where -7 % 5 would give -2.
    val tone = Tone.entries[Math.floorMod(category.hashCode(), Tone.entries.size)]
    Box(modifier.size(10.dp).background(tone.color, CircleShape))
}
