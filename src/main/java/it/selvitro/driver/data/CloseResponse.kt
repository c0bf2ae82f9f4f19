package it.selvitro.driver.data

import kotlinx.serialization.Serializable

/** Response of a close request. */
@Serializable
data class CloseResponse(
    val ok: Boolean,
    val unchanged: Boolean? = null,
    val collected: Boolean? = null,
)
