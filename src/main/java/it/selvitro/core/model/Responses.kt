package it.selvitro.core.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** Il Json con cui DriverApi e DriverSession leggono e scrivono: ignora le chiavi che non conosce. */
val bkJson: Json = Json { ignoreUnknownKeys = true }

@Serializable
data class ServicesResponse(val services: List<ServiceCard>)

@Serializable
data class OkResponse(val ok: Boolean)
