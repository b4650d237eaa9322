package com.symedex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.symedex.app.ui.AppStore
import com.symedex.app.ui.BudgetItem
import java.time.LocalDate

/** Passes the captured budget, store, callback and form states to the budget form handler. */
class BudgetsScreenSubmitAction(
    private val item: BudgetItem,
    private val store: AppStore,
    private val onDismiss: () -> Unit,
    private val categoryId: MutableState<*>,
    private val targetText: MutableState<*>,
    private val month: MutableState<*>,
    private val repeat: MutableState<*>,
    private val applyToFuture: MutableState<*>
) : () -> Unit {

    /**
     * Forwards the captured values in constructor order. The five form states share one type, so a
     * swapped argument would still compile.
     */
    override fun invoke() {
        submitBudget(item, store, onDismiss, categoryId, targetText, month, repeat, applyToFuture)
    }
}

/**
 * Saves the edited budget from the dialog's form states (category id, target text, month, repeat
 * flag, apply-to-future flag, in the order the dialog declares them), then closes the dialog.
 */
internal fun submitBudget(
    item: BudgetItem,
    store: AppStore,
    onDismiss: () -> Unit,
    categoryId: MutableState<*>,
    targetText: MutableState<*>,
    month: MutableState<*>,
    repeat: MutableState<*>,
    applyToFuture: MutableState<*>,
) {
    store.updateBudget(
        item.id,
        categoryId.value as String,
        (targetText.value as String).toDouble(),
        month.value as LocalDate,
        repeat.value as Boolean,
        applyToFuture.value as Boolean,
    )
    onDismiss()
}
