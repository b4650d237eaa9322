/*
 * Wraps one account as a no-argument callback that writes it into the shared deletingAccount
 * state.
 */
package com.symedex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.symedex.app.ui.SavingsAccountItem

private class DeleteAccountAction(
    private val account: SavingsAccountItem,
    private val deletingAccount: MutableState<SavingsAccountItem?>
) : () -> Unit {
    override fun invoke() { deletingAccount.value = account }
}
