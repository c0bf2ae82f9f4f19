package it.selvitro.driver.data

import kotlinx.serialization.Serializable

/**
 * Renaming a property in these serializable classes changes its serialized field name, altering
 * the payload.
 */
object DriverApi {

    @Serializable
    private data class PushTokenBody(
        val token: String,
        val platform: String,
        val capabilities: List<String>,
    )

    @Serializable
    private data class PositionBody(
        val lat: Double,
        val lng: Double,
        val heading: Double?,
    )

    @Serializable
    data class LateResponse(
        val ok: Boolean,
        val lateMinutes: Int,
    )
}
