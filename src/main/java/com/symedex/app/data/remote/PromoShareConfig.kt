/*
 * Serializable share settings in which only appTitle has a non-null default, so missing URLs, the
 * error and the preview decode as null.
 */
package com.symedex.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PromoShareConfig(
    val appTitle: String = "Personal Money Management",
    val sharePostUrl: String? = null,
    val shareUrl: String? = null,
    val shareError: String? = null,
    val preview: PromoPostPreview? = null
)
