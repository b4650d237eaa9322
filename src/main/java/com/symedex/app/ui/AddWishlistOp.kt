/*
 * Serializable data record carrying an id, title, cost, priority string and optional image path.
 */
package com.symedex.app.ui

import kotlinx.serialization.Serializable

@Serializable
data class AddWishlistOp(val id: String, val title: String, val cost: Double, val priority: String, val imagePath: String?)
