package it.selvitro.driver.data

import kotlinx.serialization.Serializable

class DriverApi {
    /**
     * Decoding fails if lat, lng, source or updatedAt is missing.
     */
    @Serializable
    data class FlightPosition(
        val lat: Double,
        val lng: Double,
        val headingDeg: Double? = null,
        val altitudeFt: Double? = null,
        val source: String,
        val updatedAt: String,
        val originIata: String? = null,
        val destinationIata: String? = null,
        val progressPct: Double? = null,
    )

    /**
     * A missing position key decodes to null instead of failing.
     */
    @Serializable
    data class FlightPositionResponse(val position: FlightPosition? = null)

}
