/*
 * Serializable snapshot of a user's access state, with share, referral and attachment details held
 * in nested objects.
 */
package com.symedex.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding data that lacks fields yields ungranted, restricted
 * access.
 */
@Serializable
data class AccessSummary(
    val granted: Boolean = false,
    val status: String = "restricted",
    val unlockedBy: String? = null,
    val exempt: Boolean = false,
    val share: AccessShare = AccessShare(),
    val referrals: AccessReferrals = AccessReferrals(),
    val attachments: AccessAttachments = AccessAttachments()
)
