package com.symedex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.symedex.app.ui.BudgetItem

/** Marks the budget as the one being edited. */
class BudgetsScreenEditAction(
    private val budget: BudgetItem,
    private val editing: MutableState<BudgetItem?>
) : () -> Unit {

    override fun invoke() {
        // Stores this budget, replacing any budget previously marked as being edited.
        editing.value = budget
    }
}
