/*
 * Builds the savings page header from the translated title and subtitle, plus a primary add action
 * that sets accountDialog to true.
 */
package com.symedex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.symedex.app.ui.components.PageHeader
import com.symedex.app.ui.components.PrimaryAction
import com.symedex.app.ui.i18n.tr

private class SavingsHeaderItem(
    private val accountDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        PageHeader(
            title = tr.nav.savings,
            subtitle = tr.savings.subtitle,
            actions = {
                PrimaryAction(
                    label = tr.common.addPlus,
                    onClick = { accountDialog.value = true }
                )
            }
        )
    }
}
