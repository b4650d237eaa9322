/*
 * Click handler that puts its loan into the shared paying state, so Compose readers recompose.
 */
package com.symedex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.symedex.app.ui.LoanItem

internal class PayLoanClick(private val loan: LoanItem, private val paying: MutableState<LoanItem?>) : () -> Unit {
    override operator fun invoke() { paying.value = loan }
}
