/*
 * Immutable record of a recurring expense: categoryId may be null, but the category label is
 * required.
 */
package com.symedex.app.ui

data class RecurringExpenseItem(
  val id: String,
  val categoryId: String?,
  val category: String,
  val title: String,
  val amount: Double,
  val cycle: String,
  val due: String,
  val days: Int,
)
