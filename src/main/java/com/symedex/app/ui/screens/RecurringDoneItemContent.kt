/*
 * Renders the finished recurring entry at a given list index inside a money card.
 */
package com.symedex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.symedex.app.ui.RecurringDoneItem
import com.symedex.app.ui.components.MoneyCard

internal class RecurringDoneItemContent(private val items: List<Any?>) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        // The element must be a RecurringDoneItem; a null or any other type makes this cast throw.
        val entry = items[index] as RecurringDoneItem
        MoneyCard(content = RecurringDoneBody(entry))
    }
}
