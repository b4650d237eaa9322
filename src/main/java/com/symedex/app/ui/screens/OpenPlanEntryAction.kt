/*
 * Wraps one plan as a no-argument callback that sets it as the target of entryDialogFor.
 */
package com.symedex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.symedex.app.ui.SavingsPlanItem

internal class OpenPlanEntryAction(
    private val plan: SavingsPlanItem,
    private val entryDialogFor: MutableState<SavingsPlanItem?>
) : () -> Unit {
    override fun invoke() { entryDialogFor.value = plan }
}
