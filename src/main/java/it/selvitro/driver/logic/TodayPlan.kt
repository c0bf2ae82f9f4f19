package it.selvitro.driver.logic

import it.selvitro.core.model.ServiceCard
import it.selvitro.core.model.RideLivePills
import java.time.Duration
import java.time.Instant
import kotlin.math.ceil

/**
 * Oggi come "piano di lavoro": per ogni corsa lo stato (chiusa, in corso)
 * e l'azione primaria, che è lo stesso flusso a fasi del dettaglio.
 *
 * Solo Kotlin puro: confini di fase dentro CheckpointLogic.
 */
object TodayPlan {

    enum class ConfirmRoute {
        /** Solo il drop-off chiude: tap sulla riga = chiudi foglio. */
        CloseSheet,

        /** Tap sulla riga arma la conferma di fase. */
        Confirm,
    }

    /** Stati di chiusura. */
    private val CLOSED = setOf("no_show", "cancelled", "refunded", "completed")

    /** Stati di corsa già avviata. */
    private val STARTED = setOf("on_the_way", "on_location", "pax_onboard")

    /**
     * A pax_dropoff corsaStatus closes the ride even before status reaches "completed".
     */
    fun isClosed(s: ServiceCard): Boolean =
        s.corsaStatus == "pax_dropoff" || s.status in CLOSED

    /** In corso: corsa già avviata o checkpoint già scaduto. */
    fun inProgress(s: ServiceCard, now: Instant): Boolean {
        if (s.corsaStatus in STARTED) return true
        // With no checkpoint, or when parseInstant yields null, the ride is not in progress unless
        // its status already says so.
        val due = RideLivePills.parseInstant(s.checkpoint?.dueAt)
            ?: return false
        // A checkpoint due exactly at now already counts as in progress.
        return !due.isAfter(now)
    }

    /** Fase dell'azione primaria della corsa. */
    fun primaryPhase(s: ServiceCard): CheckpointLogic.Phase? =
        DetailSheetPlan.actionPhase(s)

    fun confirmRoute(phase: CheckpointLogic.Phase, s: ServiceCard): ConfirmRoute =
        if (phase == CheckpointLogic.Phase.Dropoff) ConfirmRoute.CloseSheet
        else ConfirmRoute.Confirm

    /**
     * Corsa corrente tra quelle non chiuse; se nessuna, la prima di oggi
     * non chiusa per orario.
     */
    fun current(
        all: List<ServiceCard>,
        today: List<ServiceCard>,
        now: Instant,
    ): ServiceCard? = CheckpointLogic
        .current(all.filterNot(::isClosed), now)
        ?: today.filterNot(::isClosed).minByOrNull { it.slotTime.orEmpty() }

    /** "Hai completato X corse" sulla chiusura di giornata. */
    fun finishedCount(today: List<ServiceCard>): Int? =
        if (today.isEmpty() || today.any { !isClosed(it) }) null
        else today.count { it.corsaStatus == "pax_dropoff" || it.status == "completed" }
            .takeIf { it > 0 }

    /**
     * "Conferma entro Nm": minuti (arrotondati per eccesso) che mancano
     * all'alert, se non è già scaduto.
     */
    fun confirmWithinMinutes(alertAt: Instant?, now: Instant): Int? {
        // An alert at exactly now counts as expired and gives null.
        if (alertAt == null || !alertAt.isAfter(now)) return null
        // Rounds up, so 90,000 ms gives 1.5 and then 2. Exactly 60,000 ms gives 1. Any positive
        // remainder gives at least 1.
        return ceil(Duration.between(now, alertAt).toMillis() / 60_000.0).toInt()
    }
}
