package com.symedex.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A transactions row with its embedded category; note, proof, source and created_at may be null.
 */
@Serializable
data class TransactionRow(
    val id: String,
    @SerialName("category_id") val categoryId: String,
    val type: String,
    val amount: Double,
    val currency: String = "BDT",
    val note: String? = null,
    @SerialName("proof_path") val proofPath: String? = null,
    val date: String,
    @SerialName("source_type") val sourceType: String? = null,
    @SerialName("source_id") val sourceId: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    val categories: CategoryRef? = null,
)
