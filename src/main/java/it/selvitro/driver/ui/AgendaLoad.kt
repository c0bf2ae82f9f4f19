package it.selvitro.driver.ui

import it.selvitro.driver.data.DriverApi
import it.selvitro.driver.logic.AgendaPlan
import java.time.Instant
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Carica in parallelo i giorni di [AgendaPlan.days] e li scrive in [state], uniti a quelli già
 * mostrati ([AgendaPlan.merge]): un giorno fallito tiene la sua lettura precedente.
 */
suspend fun loadAgenda(api: DriverApi, state: AgendaState) {
    val now = Instant.now()
    val fresh = coroutineScope { AgendaPlan.days.map { async { loadAgendaDay(api, it, now) } }.awaitAll() }
    state.days = AgendaPlan.merge(state.days, fresh)
}
