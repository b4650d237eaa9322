package com.symedex.app.data.remote

import kotlinx.serialization.Serializable

/**
 * A referral code, its invite [link], and the qualifying and total referral counts.
 */
@Serializable
data class AccessReferrals(
    val code: String = "",
    val link: String = "",
    val qualifying: Int = 0,
    val total: Int = 0,
)
