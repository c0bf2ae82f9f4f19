package it.selvitro.driver.data

import kotlinx.serialization.Serializable

class DriverApi {
    /**
     * A missing position decodes as null.
     */
    @Serializable
    data class TrainPositionResponse(
        val position: TrainPosition? = null
    )

    /**
     * Each field defaults to null, so a response missing any key still decodes.
     */
    @Serializable
    data class TrainStatusResponse(
        val status: String? = null,
        val delayMinutes: Int? = null,
        val estimatedArrival: String? = null,
        val scheduledArrival: String? = null,
        val origin: String? = null,
        val destination: String? = null,
        val checkedAt: String? = null
    )
}
