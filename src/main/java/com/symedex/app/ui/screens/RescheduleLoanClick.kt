/*
 * Click handler that puts its loan into the shared rescheduling state, so Compose readers
 * recompose.
 */
package com.symedex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.symedex.app.ui.LoanItem

internal class RescheduleLoanClick(private val loan: LoanItem, private val rescheduling: MutableState<LoanItem?>) : () -> Unit {
    override operator fun invoke() { rescheduling.value = loan }
}
