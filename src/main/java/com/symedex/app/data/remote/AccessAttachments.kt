package com.symedex.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Attachment access state:
 *
 * ```json
 * { "unlocked": false, "quotaBytes": 0, "usedBytes": 0 }
 * ```
 */
@Serializable
data class AccessAttachments(
    @SerialName("unlocked") val unlocked: Boolean = false,
    @SerialName("quotaBytes") val quotaBytes: Long = 0L,
    @SerialName("usedBytes") val usedBytes: Long = 0L,
)
