package com.symedex.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A user_push_tokens row; fcm_token is the upsert's conflict key.
 */
@Serializable
data class PushTokenUpsert(
    @SerialName("user_id") val userId: String,
    @SerialName("fcm_token") val fcmToken: String,
    @SerialName("device_name") val deviceName: String,
)
