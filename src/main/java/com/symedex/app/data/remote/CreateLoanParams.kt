/*
 * Holds the fields of a loan-creation request, which kotlinx.serialization encodes under the
 * p_-prefixed keys set by each SerialName rather than under the property names.
 */
package com.symedex.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only purchaseCategoryId and proofPath have defaults, so every other argument must be passed.
 */
@Serializable
data class CreateLoanParams(
    @SerialName("p_id") val id: String,
    @SerialName("p_type") val type: String,
    @SerialName("p_person_name") val personName: String,
    @SerialName("p_amount") val amount: Double,
    @SerialName("p_scheduled_date") val scheduledDate: String,
    @SerialName("p_funding") val funding: String,
    @SerialName("p_purchase_category_id") val purchaseCategoryId: String? = null,
    @SerialName("p_date") val date: String,
    @SerialName("p_proof_path") val proofPath: String? = null,
)
