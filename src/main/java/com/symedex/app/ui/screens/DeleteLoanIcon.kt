/*
 * Composable that draws the outlined delete icon for one loan, tinted in the muted text colour.
 */
package com.symedex.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.symedex.app.ui.LoanItem
import com.symedex.app.ui.i18n.tr
import com.symedex.app.ui.theme.appTextMuted

internal class DeleteLoanIcon(private val loan: LoanItem) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        // The content description names the loan's person, so a screen reader says whose loan the
        // delete icon is for.
        Icon(Icons.Outlined.Delete, contentDescription = tr.loans.deleteFor(loan.person), tint = appTextMuted)
    }
}
