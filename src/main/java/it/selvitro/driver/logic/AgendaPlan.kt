package it.selvitro.driver.logic

import it.selvitro.core.model.ServiceCard
import java.time.LocalDate

/**
 * Finestra dei giorni della Home e gestione dei giorni la cui lettura è fallita.
 */
object AgendaPlan {
    val days = 1..7

    /** Un giorno della finestra: `services` è null se la sua chiamata è fallita. */
    data class Day(val key: String, val date: LocalDate, val services: List<ServiceCard>?)

    /** Complete → nessun giorno fallito (anche a 0/0); Partial → alcuni giorni
     *  falliti; AllFailed → tutti i giorni falliti. */
    sealed interface Outcome {
        data object Complete : Outcome
        data class Partial(val failed: Int) : Outcome
        data object AllFailed : Outcome
    }

    fun outcome(days: List<Day>): Outcome {
        val failed = days.count { it.services == null }
        return when {
            // An empty list has zero failures, so it counts as Complete before the size check
            // could report AllFailed.
            failed == 0 -> Outcome.Complete
            failed == days.size -> Outcome.AllFailed
            else -> Outcome.Partial(failed)
        }
    }

    /**
     * Ricarica parziale: i giorni ok ripetono la lista fresca, i falliti
     * riprovati ancora falliti conservano quella della lettura precedente.
     */
    fun merge(previous: List<Day>?, fresh: List<Day>): List<Day> {
        if (previous == null) return fresh
        val prior = previous.associateBy { it.key }
        // A failed day falls back to the previous reading only if that one had services. Days
        // missing from previous stay failed, and days missing from fresh are dropped.
        return fresh.map { day ->
            if (day.services == null) prior[day.key]?.takeIf { it.services != null } ?: day
            else day
        }
    }
}
