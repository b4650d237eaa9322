package com.symedex.app.ui

import kotlinx.serialization.Serializable

/**
 * Serialized payload with only the id; private, so visible only in this file.
 */
@Serializable
private data class DeleteByIdOp(val id: String)
