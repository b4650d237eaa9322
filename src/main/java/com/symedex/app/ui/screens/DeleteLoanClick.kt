/*
 * Click handler that stores its loan in the shared deleting state, so Compose readers of that
 * state recompose.
 */
package com.symedex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.symedex.app.ui.LoanItem

internal class DeleteLoanClick(private val loan: LoanItem, private val deleting: MutableState<LoanItem?>) : () -> Unit {
    override operator fun invoke() { deleting.value = loan }
}
