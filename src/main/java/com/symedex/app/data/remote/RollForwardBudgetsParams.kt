package com.symedex.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Parameters for the budget roll-forward RPC. */
@Serializable
data class RollForwardBudgetsParams(@SerialName("p_month") val month: String)
