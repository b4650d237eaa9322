package com.symedex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.symedex.app.ui.BudgetItem

/** Marks the budget as the one pending deletion. */
class BudgetsScreenDeleteAction(
    private val budget: BudgetItem,
    private val deleting: MutableState<BudgetItem?>
) : () -> Unit {

    override fun invoke() {
        // Only records the pending budget. No deletion happens in this action.
        deleting.value = budget
    }
}
