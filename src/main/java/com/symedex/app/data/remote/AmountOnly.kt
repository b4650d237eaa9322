package com.symedex.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Amount has no default, so decoding fails when that key is missing.
 */
@Serializable
private data class AmountOnly(val amount: Double)
