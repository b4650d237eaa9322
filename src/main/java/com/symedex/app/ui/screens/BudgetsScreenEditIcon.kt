/*
 * Draws the outlined edit glyph for one budget row in the muted tint, and labels it with a
 * translated description that names the budget's category.
 */
package com.symedex.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.symedex.app.ui.BudgetItem
import com.symedex.app.ui.categoryLabel
import com.symedex.app.ui.i18n.tr
import com.symedex.app.ui.theme.appTextMuted

class BudgetsScreenEditIcon(private val budget: BudgetItem) {

    @Composable
    operator fun invoke() {
        // The second argument is only the content description; the icon handles no clicks itself.
        Icon(
            Icons.Outlined.Edit,
            tr.budgets.editItem(categoryLabel(budget.category)),
            tint = appTextMuted
        )
    }
}
