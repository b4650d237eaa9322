/*
 * One dated amount linked to a plan through planId; proofPath is null when not given.
 */
package com.symedex.app.ui

data class SavingsEntryItem(
  val id: String,
  val planId: String,
  val amount: Double,
  val date: String,
  val proofPath: String? = null,
)
