package it.selvitro.driver.ui

import androidx.compose.runtime.DisposableEffectResult
import it.selvitro.driver.shell.DriverNav
import it.selvitro.driver.shell.DriverRoute

/**
 * Clears [DriverNav.contextRide] on dispose when it still points at this ride's service.
 */
private class ClearContextRideEffect(
    private val nav: DriverNav,
    private val route: DriverRoute.Ride,
) : DisposableEffectResult {
    override fun dispose() {
        // Clears only on an id match, so a context already switched to another ride is kept.
        if (nav.contextRide?.id == route.service.id) nav.contextRide = null
    }
}
