package it.selvitro.driver.data

import kotlinx.serialization.Serializable

class DriverApi {

    @Serializable
    data class ReviewsResponse(val reviews: List<DriverReview>)

    @Serializable
    private data class SetStatusBody(val status: String?)

    @Serializable
    data class TrainPosition(
        val lat: Double,
        val lng: Double,
        val stationName: String,
        val source: String,
        val updatedAt: String,
        val delayMinutes: Int? = null,
    )
}
