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
    private val approving: MutableState<RecurringExpenseItem?>,
    private val skipping: MutableState<RecurringExpenseItem?>,
    private val rescheduling: MutableState<RecurringExpenseItem?>,
    private val deleting: MutableState<RecurringExpenseItem?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        // The unchecked cast throws ClassCastException if the entry at index is not a
        // RecurringExpenseItem.
        val expense = items[index] as RecurringExpenseItem
        // Each action is remembered per expense so it is only recreated when the item changes
        RecurringCard(
            exp = expense,
            actionable = true,
            onApprove = remember(expense) { RecurringApproveAction(expense, approving) },
            onSkip = remember(expense) { RecurringSkipAction(expense, skipping) },
            onReschedule = remember(expense) { RecurringRescheduleAction(expense, rescheduling) },
            onDelete = remember(expense) { RecurringDeleteAction(expense, deleting) }
        )
    }
}

/** Only records this expense in approving; nothing is approved in this handler. */
internal class RecurringApproveAction(
    private val expense: RecurringExpenseItem,
    private val approving: MutableState<RecurringExpenseItem?>,
) : () -> Unit {
    override operator fun invoke() { approving.value = expense }
}

/** Only records this expense in skipping; nothing is skipped in this handler. */
internal class RecurringSkipAction(
    private val expense: RecurringExpenseItem,
    private val skipping: MutableState<RecurringExpenseItem?>,
) : () -> Unit {
    override operator fun invoke() { skipping.value = expense }
}

/** Only records this expense in rescheduling; nothing is rescheduled in this handler. */
internal class RecurringRescheduleAction(
    private val expense: RecurringExpenseItem,
    private val rescheduling: MutableState<RecurringExpenseItem?>,
) : () -> Unit {
    override operator fun invoke() { rescheduling.value = expense }
}

/** Only records this expense in deleting; nothing is removed in this handler. */
internal class RecurringDeleteAction(
    private val expense: RecurringExpenseItem,
    private val deleting: MutableState<RecurringExpenseItem?>,
) : () -> Unit {
    override operator fun invoke() { deleting.value = expense }
}
