/*
 * Stops this callback's updates on the fused client when the owning Compose effect is disposed.
 */
package it.selvitro.driver.ui

import androidx.compose.runtime.DisposableEffectResult
import com.google.android.gms.location.FusedLocationProviderClient

internal class LocationUpdatesDisposable(
    private val client: FusedLocationProviderClient,
    private val callback: HereLocationCallback,
) : DisposableEffectResult {
    override fun dispose() {
        client.removeLocationUpdates(callback)
    }
}
