/*
 * Immutable record of an approved recurring item, holding its amount and approval date as text.
 */
package com.symedex.app.ui

data class RecurringDoneItem(
  val id: String,
  val title: String,
  val amount: Double,
  val approvedOn: String,
)
