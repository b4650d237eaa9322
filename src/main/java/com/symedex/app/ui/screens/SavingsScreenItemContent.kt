/*
 * Renders one row of a lazy list of savings accounts. The invoke operator runs as an extension on
 * LazyItemScope with a list index, looks up the account at that index, and collects the store's
 * plans whose accountId matches it. It then hands both to SavingsAccountCardContent inside a
 * MoneyCard. The four MutableState holders are passed through unchanged, so any write the card
 * content makes is seen by whoever created them.
 */
package com.symedex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.symedex.app.ui.AppStore
import com.symedex.app.ui.SavingsAccountItem
import com.symedex.app.ui.SavingsPlanItem
import com.symedex.app.ui.components.MoneyCard

/** Content of `items(...)`: a savings account's card with its plans filtered from [store]. */
internal class SavingsScreenItemContent(
    private val items: List<SavingsAccountItem>,
    private val store: AppStore,
    private val deletingAccount: MutableState<SavingsAccountItem?>,
    private val entryDialogFor: MutableState<SavingsPlanItem?>,
    private val deletingPlan: MutableState<SavingsPlanItem?>,
    private val planDialogFor: MutableState<SavingsAccountItem?>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie within items, otherwise the list lookup throws.
        val item = items[index]
        // This filter re-runs on each recomposition of the row; an account with no matching plans
        // gets an empty list.
        val itemPlans = store.savingsPlans.filter { it.accountId == item.id }
        MoneyCard {
            SavingsAccountCardContent(
                plans = itemPlans,
                account = item,
                store = store,
                deletingAccount = deletingAccount,
                entryDialogFor = entryDialogFor,
                deletingPlan = deletingPlan,
                planDialogFor = planDialogFor,
            )
        }
    }
}
