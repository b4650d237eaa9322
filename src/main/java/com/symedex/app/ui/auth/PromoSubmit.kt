/*
 * Sends the promo link to PromotionsApi and reports back through caller-owned Compose state:
 * success calls onUnlocked, a rejection or exception fills errors.
 */
package com.symedex.app.ui.auth

import androidx.compose.runtime.MutableState
import com.symedex.app.data.remote.PromotionsApi
import com.symedex.app.ui.i18n.Strings

/** Submits the promo link for validation, unlocking on pass or surfacing localized errors. */
internal suspend fun submitPromo(
    onUnlocked: () -> Unit,
    strings: Strings,
    link: MutableState<String>,
    errors: MutableState<List<String>>,
    submitting: MutableState<Boolean>,
) {
    try {
        val response = PromotionsApi.submit(link.value)
        if (response.success) {
            onUnlocked()
        } else {
            // Prefers the server's error list, then its single error, then the localized
            // verify-failed text.
            errors.value = response.errors.ifEmpty {
                listOfNotNull(response.error ?: strings.promo.verifyFailed)
            }
        }
    } catch (e: Exception) {
        errors.value = listOf(e.message ?: strings.promo.networkFailed)
    } finally {
        // Clears submitting on every outcome, including exceptions.
        submitting.value = false
    }
}
