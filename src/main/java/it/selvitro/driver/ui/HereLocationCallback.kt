/*
 * Pushes each fused location fix into a Compose state that holds the current position.
 */
package it.selvitro.driver.ui

import android.location.Location
import androidx.compose.runtime.MutableState
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult

internal class HereLocationCallback(private val here: MutableState<Location>) : LocationCallback() {
    override fun onLocationResult(result: LocationResult) {
        // Results with no last location keep the old value.
        result.lastLocation?.let { here.value = it }
    }
}
