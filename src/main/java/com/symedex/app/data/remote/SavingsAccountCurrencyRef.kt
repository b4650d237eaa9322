package com.symedex.app.data.remote

import kotlinx.serialization.Serializable

/** Currency of a savings account; defaults to BDT when absent. */
@Serializable
data class SavingsAccountCurrencyRef(val currency: String = "BDT")
