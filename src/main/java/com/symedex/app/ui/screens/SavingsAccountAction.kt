/*
 * Packages the inputs for confirming an account deletion into a no-argument callback. The callback
 * forwards them all to savingsAccountAction, which deletes the account through the store and
 * resets the shared dialog states.
 */
package com.symedex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.symedex.app.ui.AppStore
import com.symedex.app.ui.SavingsAccountItem

private class SavingsAccountAction(
    private val store: AppStore,
    private val account: SavingsAccountItem,
    private val onDone: () -> Unit,
    private val visibleState: MutableState<Boolean>,
    private val editingState: MutableState<SavingsAccountItem?>,
    private val deletingState: MutableState<SavingsAccountItem?>
) : () -> Unit {
    override fun invoke() = savingsAccountAction(store, account, onDone, visibleState, editingState, deletingState)
}

/**
 * Confirms the staged account deletion: deletes the account, hides its dialog, clears the staged
 * account and reports back through onDone.
 */
private fun savingsAccountAction(
    store: AppStore,
    account: SavingsAccountItem,
    onDone: () -> Unit,
    visibleState: MutableState<Boolean>,
    editingState: MutableState<SavingsAccountItem?>,
    deletingState: MutableState<SavingsAccountItem?>,
) {
    store.deleteSavingsAccount(account.id)
    visibleState.value = false
    // Both states are set to null whatever they held, so neither still points at the account just
    // removed.
    editingState.value = null
    deletingState.value = null
    // onDone runs last, after every state change.
    onDone()
}
