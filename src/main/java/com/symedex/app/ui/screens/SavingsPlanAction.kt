package com.symedex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.symedex.app.ui.AppStore
import com.symedex.app.ui.SavingsPlanItem

private class SavingsPlanAction(
    private val store: AppStore,
    private val plan: SavingsPlanItem,
    private val onDone: () -> Unit,
    private val visibleState: MutableState<Boolean>,
    private val editingState: MutableState<SavingsPlanItem?>,
    private val deletingState: MutableState<SavingsPlanItem?>
) : () -> Unit {
    /**
     * Hands over the state holders rather than their values, so savingsPlanAction sees whatever
     * they hold when clicked.
     */
    override fun invoke() = savingsPlanAction(store, plan, onDone, visibleState, editingState, deletingState)
}
