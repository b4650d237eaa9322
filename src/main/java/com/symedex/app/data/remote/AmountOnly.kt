/*
 * Serializable, module-internal model carrying only a single numeric amount.
 */
package com.symedex.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
internal data class AmountOnly(val amount: Double)
