package it.selvitro.driver.ui.cruscotto

import it.selvitro.driver.data.DriverApiException
import it.selvitro.driver.logic.DriverAlarm

/**
 * Il flusso di chiusura, senza né finestre né API: quali risposte si offrono, quale sta
 * in cima, e cosa si manda.
 *
 * Due forme, a seconda del saldo. Se c'è un saldo la domanda è «come l'hai incassato»:
 * contanti, carta o altro. Se non c'è, l'unica risposta è «niente da incassare».
 */
object CloseFlow {

    /** Le risposte da offrire, e quella con l'evidenza, dato il saldo. */
    fun plan(balanceDue: Double?): Pair<List<CloseChoice>, CloseChoice> = when {
        // A balance of 0.0 still counts as a balance here and gets the three collection answers.
        // Only null leads to "nothing due".
        balanceDue != null -> listOf(CloseChoice.Cash, CloseChoice.Card, CloseChoice.Other) to CloseChoice.Cash
        else -> listOf(CloseChoice.Nothing) to CloseChoice.Nothing
    }

    /** Il corpo da mandare per una risposta. La nota, se vuota, non si invia affatto. */
    fun body(choice: CloseChoice, note: String?): CloseBody {
        // A note of only spaces becomes null, so it is dropped like a missing one; " ok " is sent
        // as "ok".
        val cleanNote = note?.trim()?.takeIf { it.isNotEmpty() }
        return when (choice) {
            CloseChoice.Cash -> CloseBody("collected", "cash", cleanNote)
            CloseChoice.Card -> CloseBody("collected", "card", cleanNote)
            // Other marks the ride collected but sends no method.
            CloseChoice.Other -> CloseBody("collected", null, cleanNote)
            CloseChoice.Nothing -> CloseBody("nothing_due", null, cleanNote)
        }
    }

    /** Il messaggio da mostrare per questo errore. Solo un rifiuto del server porta il
     *  suo messaggio; tutto il resto è la stessa cosa: non è arrivata. */
    fun message(e: Throwable?, notSent: String): String? {
        if (e == null) return null
        // A server error whose code is not a refusal, or a refusal with a blank message, falls
        // back to notSent.
        val refusal = (e as? DriverApiException.Server)
            ?.takeIf { DriverAlarm.isRefusal(it.responseCode) }
        return refusal?.message?.takeIf { it.isNotBlank() } ?: notSent
    }
}
