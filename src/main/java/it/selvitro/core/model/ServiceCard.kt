package it.selvitro.core.model

import kotlinx.serialization.Serializable

/**
 * Una corsa dell'autista come la manda il backend (`services` di un giorno).
 * Orari ISO-8601 come stringhe; [scheduledStart] in epoch ms.
 */
@Serializable
data class ServiceCard(
    val id: String,
    /** Stato della prenotazione: confirmed, completed, cancelled, refunded, no_show. */
    val status: String,
    /** Passo della corsa: on_the_way, on_location, pax_onboard, pax_dropoff. */
    val corsaStatus: String? = null,
    /** Giorno della corsa, yyyy-MM-dd. */
    val date: String? = null,
    /** Ora di ritiro "HH:mm" (Roma). */
    val slotTime: String? = null,
    val scheduledStart: Long? = null,
    val fromLabel: String? = null,
    val toLabel: String? = null,
    val pickupAddress: String? = null,
    val dropoffAddress: String? = null,
    val pax: Int,
    val luggage: String? = null,
    val childSeat: Boolean? = null,
    val stopName: String? = null,
    val stopMinutes: Int? = null,
    val guestName: String? = null,
    val guestPhone: String? = null,
    val guestLocale: String? = null,
    val refCode: String? = null,
    /** Origine della prenotazione: "bk" per le prenotazioni proprie. */
    val source: String? = null,
    val notes: String? = null,
    val agency: String? = null,
    val trackingUrl: String? = null,
    val flightNumber: String? = null,
    val flightStatus: String? = null,
    val flightDelayMinutes: Int? = null,
    val trainNumber: String? = null,
    val trainCarrier: String? = null,
    val trainStatus: String? = null,
    val trainDelayMinutes: Int? = null,
    val balanceAmount: Double? = null,
    /** due, collected, paid. */
    val balanceStatus: String? = null,
    val driverLateMinutes: Int? = null,
    val driverLateAt: String? = null,
    /** Prossimo checkpoint atteso, se c'è. */
    val checkpoint: RideCheckpoint? = null,
    /** Checkpoint già registrati, con il loro orario. */
    val checkpointDone: List<RideLiveDone>? = null,
    val live: RideLive? = null,
)

/** Il prossimo checkpoint: fase (wire di CheckpointLogic.Phase), scadenza e allerta. */
@Serializable
data class RideCheckpoint(
    val phase: String? = null,
    val dueAt: String? = null,
    val alertAt: String? = null,
    val noShowAllowed: Boolean? = null,
)

/** Un checkpoint registrato: fase e istante. */
@Serializable
data class RideLiveDone(
    val phase: String? = null,
    val at: String? = null,
)

/** Avanzamento live della corsa. */
@Serializable
data class RideLive(
    val steps: List<RideLiveStep>? = null,
)

@Serializable
data class RideLiveStep(
    val phase: String? = null,
    val done: Boolean = false,
    val doneAt: String? = null,
)

/**
 * Perché il no-show non si può ancora dichiarare per una corsa del giorno [date]
 * (yyyy-MM-dd) visto che oggi è [today]; null se si può.
 */
fun noShowBlockReason(date: String?, today: String): String? {
    val day = date?.take(10) ?: return null
    // Le date ISO si confrontano come testo.
    return if (day > today) "Il no-show si dichiara solo il giorno della corsa." else null
}
