package it.selvitro.driver.shell

import it.selvitro.core.model.ServiceCard
import it.selvitro.driver.data.DriverApi

/**
 * Ricarica l'elenco dei servizi di un giorno.
 */
internal class ReloadServices(private val api: DriverApi) {

    /** Ritorna i servizi del giorno [date]. */
    suspend operator fun invoke(date: String): List<ServiceCard> =
        api.services(date).services
}
