/*
 * Wraps one plan as a no-argument callback that writes it into the shared deletingPlan state.
 */
package com.symedex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.symedex.app.ui.SavingsPlanItem

internal class DeletePlanAction(
    private val plan: SavingsPlanItem,
    private val deletingPlan: MutableState<SavingsPlanItem?>
) : () -> Unit {
    override fun invoke() { deletingPlan.value = plan }
}
