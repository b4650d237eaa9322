/*
 * Adapts TourController.next into a plain () -> Unit function value, mirroring the back action.
 */
package com.symedex.app.ui.onboarding

internal class TourNextAction(private val controller: TourController) : () -> Unit {
    override fun invoke() {
        controller.next()
    }
}
