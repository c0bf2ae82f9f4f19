package it.selvitro.driver.ui

import it.selvitro.core.model.ServiceCard
import it.selvitro.driver.data.DriverApi
import it.selvitro.driver.logic.AgendaPlan
import it.selvitro.driver.logic.DayPlan
import java.time.Instant
import java.util.concurrent.CancellationException

/**
 * Carica un singolo giorno dell'agenda.
 *
 * [CancellationException] viene risollevata prima del `catch (Exception)`,
 * cosi' la cancellazione della coroutine non viene scambiata per un errore.
 *
 * @param api il backend da cui leggere l'agenda
 * @param offset il giorno cercato (0 = oggi)
 * @param now il riferimento temporale del caricamento
 * @return il giorno, con le consegne a `null` se il servizio non ha risposto
 */
suspend fun loadAgendaDay(api: DriverApi, offset: Int, now: Instant): AgendaPlan.Day {
    // A null list means the service call failed, unlike an empty list, which means the service
    // returned no deliveries.
    val services: List<ServiceCard>? = try {
        api.services(DayPlan.dayKey(offset, now)).services
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (failure: Exception) {
        // Giorno non disponibile: le consegne restano a null.
        null
    }
    // The key and date come from the same offset and now as the request, so the returned day
    // matches what was fetched.
    return AgendaPlan.Day(DayPlan.dayKey(offset, now), DayPlan.dayDate(offset, now), services)
}
