/*
 * Serializable record holding an id, name, type and nullable color string.
 */
package com.symedex.app.ui

import kotlinx.serialization.Serializable

@Serializable
data class AddCategoryOp(val id: String, val name: String, val type: String, val color: String?)
