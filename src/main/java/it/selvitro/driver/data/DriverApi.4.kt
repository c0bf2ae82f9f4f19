package it.selvitro.driver.data

import kotlinx.serialization.Serializable

class DriverApi {
    /**
     * Fields without defaults must be present in the JSON, or decoding throws.
     */
    @Serializable
    data class DriverReview(
        val id: String,
        val guestName: String,
        val rating: Double,
        val comment: String? = null,
        val createdAt: String,
        val route: String? = null,
        val moderationStatus: String,
        val isPublic: Boolean,
        val reply: String? = null,
        val replyAt: String? = null,
    )

    /**
     * A body with no error field decodes with error as null.
     */
    @Serializable
    private data class ErrorBody(val error: String? = null)
}
