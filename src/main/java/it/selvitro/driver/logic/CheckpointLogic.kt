package it.selvitro.driver.logic

import it.selvitro.core.model.ServiceCard
import java.time.Duration
import java.time.Instant
import kotlin.math.ceil

/** Logica pura della corsa odierna. NoShow solo per prenotazioni bk. */
object CheckpointLogic {
    enum class Phase(val wire: String) {
        Departure("departure"), OnLocation("on_location"),
        Onboard("onboard"), Dropoff("dropoff");
        companion object { fun of(wire: String?) = entries.find { it.wire == wire } }
    }

    /** corsa_status da scrivere per la fase indicata. */
    fun status(phase: Phase): String = when (phase) {
        Phase.Departure -> "on_the_way"
        Phase.OnLocation -> "on_location"
        Phase.Onboard -> "pax_onboard"
        Phase.Dropoff -> "pax_dropoff"
    }

    /**
     * One key per service and phase, e.g. "abc:on_location".
     */
    fun key(serviceId: String, phase: Phase): String = "$serviceId:${phase.wire}"

    /** NoShow visibile solo su prenotazioni bk, salvo divieto esplicito del checkpoint. */
    fun offersNoShow(s: ServiceCard): Boolean =
        s.source == "bk" && (s.checkpoint?.noShowAllowed ?: true)

    /** Saldo da incassare; null se assente, non positivo, già incassato
     *  ('collected'/'paid') o se la prenotazione è chiusa. */
    fun balanceDue(s: ServiceCard): Double? =
        s.balanceAmount?.takeIf {
            it > 0 && s.balanceStatus !in setOf("collected", "paid") &&
                s.status !in closedStates
        }

    /** Prenotazioni chiuse che non si toccano più (nemmeno la fase). */
    private val closedStates = setOf("cancelled", "refunded", "no_show")

    /** Giorni Rome da caricare: ieri solo se ora < 06, domani da 23 in poi. */
    fun daysToLoad(now: Instant): List<String> {
        val hour = now.atZone(DayPlan.rome).hour
        return buildList {
            // Yesterday goes at index 0 so the keys stay in date order. For example, 05:30 Rome
            // gives [yesterday, today] and 23:10 gives [today, tomorrow].
            if (hour < 6) add(0, DayPlan.dayKey(-1, now))
            add(DayPlan.dayKey(0, now))
            if (hour >= 23) add(DayPlan.dayKey(1, now))
        }
    }

    /**
     * Yields null if there is no checkpoint, no phase, or an unknown wire value.
     */
    fun nextPhase(s: ServiceCard): Phase? = Phase.of(s.checkpoint?.phase)

    /** Stessa selezione di DayPlan.nextUpcoming. */
    fun current(services: List<ServiceCard>, now: Instant): ServiceCard? =
        DayPlan.nextUpcoming(services, now)

    /** Resto della giornata ordinato per orario, escluse prenotazioni chiuse e
     *  corse già concluse. */
    fun later(services: List<ServiceCard>, current: ServiceCard?): List<ServiceCard> {
        // With no current service, MIN_VALUE lets every start through. Services with no start sort
        // last and always pass the time filter.
        val currentStart = current?.scheduledStart ?: Long.MIN_VALUE
        return services
            .filter { it.id != current?.id && it.status !in closedStates }
            .filter { it.corsaStatus != "pax_dropoff" }
            .sortedBy { it.scheduledStart ?: Long.MAX_VALUE }
            // Filtro temporale: esclude ciò che l'orario colloca prima della
            // corsa corrente. Confine inclusivo: un'altra corsa alla stessa
            // ora resta nell'elenco.
            .filter { (it.scheduledStart ?: Long.MAX_VALUE) >= currentStart }
    }

    sealed interface Departure {
        data class In(val minutes: Int) : Departure
        data object Now : Departure
        data class Since(val minutes: Int) : Departure
    }

    /** Minuti alla partenza arrotondati per eccesso; Now entro il primo minuto
     *  dopo il pickup; oltre, minuti interi trascorsi. */
    fun departure(pickup: Instant, now: Instant): Departure {
        val diffMs = Duration.between(now, pickup).toMillis()
        return when {
            // Rounded up: 61 s ahead gives In(2) and 1 ms gives In(1). A difference of exactly 0
            // falls through to Now.
            diffMs > 0 -> Departure.In(ceil(diffMs / 60000.0).toInt())
            (-diffMs / 60000).toInt() == 0 -> Departure.Now
            else -> Departure.Since((-diffMs / 60000).toInt())
        }
    }
}
