/*
 * Draws the outlined delete glyph for one budget row in the muted tint, and labels it with a
 * translated description that names the budget's category.
 */
package com.symedex.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.symedex.app.ui.BudgetItem
import com.symedex.app.ui.categoryLabel
import com.symedex.app.ui.i18n.tr
import com.symedex.app.ui.theme.appTextMuted

class BudgetsScreenDeleteIcon(private val budget: BudgetItem) {

    @Composable
    operator fun invoke() {
        // The second argument is only the content description; the icon handles no clicks itself.
        Icon(
            Icons.Outlined.Delete,
            tr.budgets.deleteItem(categoryLabel(budget.category)),
            tint = appTextMuted
        )
    }
}
