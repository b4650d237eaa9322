/*
 * Draws the outlined delete icon for one account in the muted text tint.
 */
package com.symedex.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.symedex.app.ui.SavingsAccountItem
import com.symedex.app.ui.i18n.tr
import com.symedex.app.ui.theme.appTextMuted

private class DeleteAccountIcon(
    private val account: SavingsAccountItem
) {
    @Composable
    operator fun invoke() {
        // The content description comes from the translated delete label with the account name,
        // and accessibility services read it out.
        Icon(Icons.Outlined.Delete, tr.common.deleteItem(account.name), tint = appTextMuted)
    }
}
