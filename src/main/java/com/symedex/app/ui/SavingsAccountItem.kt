/*
 * Immutable record pairing a savings account id with its display name and currency.
 */
package com.symedex.app.ui

data class SavingsAccountItem(
  val id: String,
  val name: String,
  val currency: String,
)
