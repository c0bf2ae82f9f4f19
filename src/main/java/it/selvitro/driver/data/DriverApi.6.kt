package it.selvitro.driver.data

import javax.inject.Inject
import kotlinx.serialization.Serializable

/**
 * The empty injected constructor lets the injector create this class without any dependencies.
 */
class DriverApi @Inject constructor() {

    // Serializable request and response models used by the driver API.
    @Serializable
    data class FlightStatusResponse(
        val status: String? = null,
        val delayMinutes: Int? = null,
        val estimatedArrival: String? = null,
        val scheduledArrival: String? = null,
        val originIata: String? = null,
        val terminal: String? = null,
        val gate: String? = null,
        val checkedAt: String? = null
    )

    /**
     * The minutes field has no default, so decoding fails when it is absent.
     */
    @Serializable
    private data class LateBody(val minutes: Int)

}
