/*
 * Immutable value holder for one scheduled entry, compared by all fields.
 */
package com.symedex.app.ui

data class ScheduleItem(
    val kind: String,
    val id: String,
    val title: String,
    val amount: Double,
    val dueDate: String,
    val days: Int
)
