package it.selvitro.driver.ui

import it.selvitro.driver.data.DriverApi

/**
 * Ricarica l'agenda senza toccare lo stato di refresh.
 *
 * @param api il backend da interrogare
 * @param state il contenuto da sostituire con la risposta
 */
suspend fun reloadAgenda(
    api: DriverApi,
    state: AgendaState,
) {
    // Unlike refreshAgenda, this never sets the refreshing state.
    loadAgenda(api, state)
}
