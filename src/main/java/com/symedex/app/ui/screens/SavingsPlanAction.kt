/*
 * Packages the inputs for confirming a plan deletion into a no-argument callback. The callback
 * forwards them to savingsPlanAction, which deletes the plan through the store and resets the
 * shared states.
 */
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
    override fun invoke() = savingsPlanAction(store, plan, onDone, visibleState, editingState, deletingState)
}

/**
 * Confirms the staged plan deletion: deletes the plan, hides its dialog, clears the staged plan
 * and reports back through onDone.
 */
private fun savingsPlanAction(
    store: AppStore,
    plan: SavingsPlanItem,
    onDone: () -> Unit,
    visibleState: MutableState<Boolean>,
    editingState: MutableState<SavingsPlanItem?>,
    deletingState: MutableState<SavingsPlanItem?>,
) {
    store.deleteSavingsPlan(plan.id)
    visibleState.value = false
    // Both states are set to null whatever they held, so neither still points at the plan just
    // removed.
    editingState.value = null
    deletingState.value = null
    // onDone runs last, after every state change.
    onDone()
}
