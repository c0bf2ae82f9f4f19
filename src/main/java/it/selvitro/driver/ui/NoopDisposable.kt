/*
 * Effect cleanup that does nothing, for effects with nothing to undo.
 */
package it.selvitro.driver.ui

import androidx.compose.runtime.DisposableEffectResult

internal object NoopDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
