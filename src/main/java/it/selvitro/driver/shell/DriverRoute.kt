package it.selvitro.driver.shell

import it.selvitro.core.model.ServiceCard

/** The driver app's navigation routes.
 *  [Ride.sheet] optionally names a sheet to open on the ride screen; null opens none. */
sealed interface DriverRoute {
    /**
     * Omitting sheet opens the ride screen with no sheet.
     */
    data class Ride(val service: ServiceCard, val sheet: RideSheet? = null) : DriverRoute
    data object Reviews : DriverRoute
}
