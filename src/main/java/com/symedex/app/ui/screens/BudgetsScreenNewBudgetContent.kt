/*
 * Shows the primary "new" button, whose click sets the shared dialogOpen flag to true; nothing in
 * this file resets it.
 */
package com.symedex.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.symedex.app.ui.components.PrimaryAction
import com.symedex.app.ui.i18n.tr

/** Header action that opens the new budget dialog. */
class BudgetsScreenNewBudgetContent(private val dialogOpen: MutableState<Boolean>) {

    @Composable
    operator fun invoke() {
        PrimaryAction(tr.common.newPlus, { dialogOpen.value = true })
    }
}
