package com.symedex.app.ui

import kotlinx.serialization.Serializable

/**
 * Serialized payload with only the id.
 */
@Serializable
data class DeleteByIdOp(val id: String)
