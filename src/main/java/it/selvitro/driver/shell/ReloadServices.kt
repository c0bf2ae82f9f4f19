package it.selvitro.driver.shell

import it.selvitro.core.model.ServiceCard
import it.selvitro.driver.data.DriverApi

/**
 * Ricarica l'elenco dei servizi di un numero.
 */
internal class ReloadServices(private val api: DriverApi) {

    /** Ritorna i servizi del numero [msisdn]. */
    suspend operator fun invoke(msisdn: String): List<ServiceCard> =
        api.services(msisdn).services
}
