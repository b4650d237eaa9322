package com.symedex.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Insert shape for transactions; source_type and source_id link a generated entry to its origin.
 */
@Serializable
data class TransactionInsert(
    val id: String,
    @SerialName("user_id") val userId: String,
    @SerialName("category_id") val categoryId: String,
    val type: String,
    val amount: Double,
    val currency: String = "BDT",
    val note: String? = null,
    @SerialName("proof_path") val proofPath: String? = null,
    val date: String,
    @SerialName("source_type") val sourceType: String? = null,
    @SerialName("source_id") val sourceId: String? = null,
)
