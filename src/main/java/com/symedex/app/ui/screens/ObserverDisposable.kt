/*
 * Wraps a lifecycle and observer as a DisposableEffectResult, so disposing the effect detaches
 * that observer.
 */
package com.symedex.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

private class ObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
