package it.selvitro.driver.logic

import it.selvitro.core.model.ServiceCard
import java.net.URLEncoder

/**
 * Rientro in office, LATO UI: costanti tipizzate + selezione del testo precompilato.
 *
 * Solo Kotlin puro (nessun import Android).
 */
object OfficeContact {

    /** Numero office, nel formato leggibile. */
    const val DISPLAY_NUMBER: String = "+39 300 000 0000"

    /** URI telefonico dell'office. */
    const val PHONE_URI: String = "tel:+393000000000"

    /** Destinazione wa.me (solo cifre). */
    private const val WA_NUMBER = "393000000000"

    /**
     * Riferimento umano della corsa dentro il messaggio.
     * Preferisce la prenotazione (refCode); se manca usa la tratta.
     * Aggiunge l'orario, se presente.
     */
    fun rideRef(ride: ServiceCard): String {
        // An empty refCode falls back to the route, e.g. "A → B". With both labels null the ref is
        // empty and the filter below drops it.
        val ref = ride.refCode?.takeIf { it.isNotEmpty() }
            ?: listOfNotNull(ride.fromLabel, ride.toLabel).joinToString(" → ")
        return listOf(ref, ride.slotTime.orEmpty())
            .filter { it.isNotEmpty() }
            .joinToString(" · ")
    }

    /** Messaggio proposto, dinamico sulla corsa attiva. */
    fun message(driverName: String, ride: ServiceCard?): String {
        val head = "Ciao Office, sono $driverName (autista Northwind)."
        return if (ride == null) head else "$head Ti scrivo per la corsa ${rideRef(ride)}."
    }

    /** Link WhatsApp wa.me col messaggio precompilato (spazi codificati come %20). */
    fun whatsAppUri(driverName: String, ride: ServiceCard?): String {
        // Form encoding turns spaces into "+" and a literal "+" into "%2B". After encoding, every
        // "+" is therefore a space: "Ciao Office" becomes "Ciao+Office" and then "Ciao%20Office".
        val encoded = URLEncoder.encode(message(driverName, ride), "UTF-8")
            .replace("+", "%20")
        return "https://wa.me/$WA_NUMBER?text=$encoded"
    }
}
