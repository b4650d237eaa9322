/*
 * Serializes a source type and id to JSON under the snake_case keys source_type and source_id.
 */
package com.symedex.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TransactionSourceUpdate(
    @SerialName("source_type") val sourceType: String,
    @SerialName("source_id") val sourceId: String
)
