/*
 * Serializable savings-account payload with the user_id key; currency falls back to BDT when the
 * caller omits it.
 */
package com.symedex.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class SavingsAccountInsert(
    val id: String,
    @SerialName("user_id") val userId: String,
    val name: String,
    val currency: String = "BDT",
)
