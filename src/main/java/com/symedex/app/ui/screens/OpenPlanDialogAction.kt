/*
 * Wraps one account as a no-argument callback that sets it as the target of planDialogFor.
 */
package com.symedex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.symedex.app.ui.SavingsAccountItem

internal class OpenPlanDialogAction(
    private val account: SavingsAccountItem,
    private val planDialogFor: MutableState<SavingsAccountItem?>
) : () -> Unit {
    override fun invoke() { planDialogFor.value = account }
}
