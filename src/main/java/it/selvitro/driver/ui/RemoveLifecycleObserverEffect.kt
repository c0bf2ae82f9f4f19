/*
 * Adapts removal of a lifecycle observer to a Compose disposable result, so leaving composition
 * stops lifecycle callbacks.
 */
package it.selvitro.driver.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Detaches the lifecycle observer when the effect leaves composition.
 */
private class RemoveLifecycleObserverEffect(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Only this exact observer instance is detached.
        owner.lifecycle.removeObserver(observer)
    }
}
