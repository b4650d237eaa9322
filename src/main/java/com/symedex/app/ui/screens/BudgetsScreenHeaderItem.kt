/*
 * Renders the budgets page header with a translated title and subtitle, and puts the new-budget
 * action in its trailing content.
 */
package com.symedex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.symedex.app.ui.components.PageHeader
import com.symedex.app.ui.i18n.tr

/** Page header item of the budgets list. */
class BudgetsScreenHeaderItem(private val dialogOpen: MutableState<Boolean>) {

    @Composable
    operator fun invoke(item: LazyItemScope) {
        PageHeader(tr.nav.budgets, tr.budgets.subtitle) {
            // A fresh action object is built on each recomposition, but it keeps no state of its
            // own beyond the shared dialogOpen flag.
            BudgetsScreenNewBudgetContent(dialogOpen).invoke()
        }
    }
}
