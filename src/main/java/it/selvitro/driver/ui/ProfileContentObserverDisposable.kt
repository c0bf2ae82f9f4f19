package it.selvitro.driver.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** Detaches [observer] from [lifecycle] when the effect leaves composition. */
class ProfileContentObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition, so lifecycle events stop reaching the observer.
     */
    override fun dispose() = lifecycle.removeObserver(observer)
}
