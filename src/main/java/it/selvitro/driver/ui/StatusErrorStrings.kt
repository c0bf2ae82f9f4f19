/*
 * Holds the text shown when a status update fails; ITALIAN sets the three required messages and
 * keeps the Italian defaults. serverError is a format pattern whose %1$d takes one integer
 * argument.
 */
package it.selvitro.driver.ui

/**
 * UI strings for status-update errors.
 *
 * Strings default to Italian.
 */
data class StatusErrorStrings(
    val unauthorized: String,
    val offline: String,
    val generic: String,
    val notFound: String = "Non trovato.",
    val serverError: String = "Errore del server (%1${'$'}d).",
    val notSent: String = "Non inviato, riprova",
) {
    companion object {
        /** Default Italian copy. */
        val ITALIAN = StatusErrorStrings(
            unauthorized = "Sessione scaduta: accedi di nuovo.",
            offline = "Nessuna linea: stato non aggiornato. Riprova quando torna il segnale.",
            generic = "Stato non aggiornato. Tocca di nuovo per riprovare.",
        )
    }
}
