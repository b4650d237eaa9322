package com.symedex.app.data.remote

import kotlinx.serialization.Serializable

/** Body that sets a wishlist item's status. */
@Serializable
data class WishlistStatusUpdate(
    val status: String,
)
