package com.symedex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.symedex.app.ui.RecurringExpenseItem

/**
 * Every card this renders shares the same four flags, and each action gets only the flag for its
 * own kind.
 */
internal class RecurringCardItemContent(
    private val items: List<Any?>,
    private val approvingDelegate: MutableState<Boolean>,
    private val skippingDelegate: MutableState<Boolean>,
    private val reschedulingDelegate: MutableState<Boolean>,
    private val deletingDelegate: MutableState<Boolean>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        // The unchecked cast throws ClassCastException if the entry at index is not a
        // RecurringExpenseItem.
        val expense = items[index] as RecurringExpenseItem
        // Each action is remembered per expense so it is only recreated when the item changes
        RecurringCard(
            expense = expense,
            canSkip = true,
            onApprove = remember(expense) { RecurringApproveAction(expense, approvingDelegate) },
            onSkip = remember(expense) { RecurringSkipAction(expense, skippingDelegate) },
            onReschedule = remember(expense) { RecurringRescheduleAction(expense, reschedulingDelegate) },
            onDelete = remember(expense) { RecurringDeleteAction(expense, deletingDelegate) }
        )
    }
}
