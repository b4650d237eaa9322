package com.symedex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.symedex.app.ui.AppStore
import com.symedex.app.ui.LoanItem
import com.symedex.app.ui.components.MoneyCard

/**
 * Item body for a lazy list of loans. The deleting, paying and rescheduling states are passed
 * unchanged to every card, and onOpen gets the id of the loan whose screen is to open.
 */
class LoansItemContent(
    private val items: List<LoanItem>,
    private val store: AppStore,
    private val deleting: MutableState<LoanItem?>,
    private val paying: MutableState<LoanItem?>,
    private val rescheduling: MutableState<LoanItem?>,
    private val onOpen: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Index must be within items. For example, total 1000 and remaining 250 give progress
        // 0.75.
        val loan = items[index]
        // Share of the loan already repaid; 0 when the total is zero
        val progress = if (loan.total == 0.0) 0f else ((loan.total - loan.remaining) / loan.total).toFloat()
        MoneyCard {
            LoansScreenMoneyCardContent(
                loan = loan,
                paid = progress,
                store = store,
                deleting = deleting,
                paying = paying,
                rescheduling = rescheduling,
                onOpen = onOpen,
            )
        }
    }
}
