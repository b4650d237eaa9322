/*
 * Adapts TourController.back into a plain () -> Unit function value.
 */
package com.symedex.app.ui.onboarding

internal class TourBackAction(private val controller: TourController) : () -> Unit {
    override fun invoke() {
        controller.back()
    }
}
