package com.symedex.app.ui

/**
 * Sorts schedule items by [ScheduleItem.days] ascending.
 */
internal class AppStoreScheduleItemsComparator : Comparator<ScheduleItem> {
    /**
     * Ties return 0, so a stable sort keeps tied items in their existing order.
     */
    override fun compare(a: ScheduleItem, b: ScheduleItem): Int =
        a.days.compareTo(b.days)
}
