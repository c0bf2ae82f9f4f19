/*
 * Clears the view's keep-screen-on flag when the owning Compose effect is disposed.
 */
package it.selvitro.driver.ui

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

internal class KeepScreenOnDisposable(private val view: View) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
    }
}
