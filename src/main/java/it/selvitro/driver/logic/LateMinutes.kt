package it.selvitro.driver.logic

import it.selvitro.core.model.ServiceCard

/**
 * Logica pura del flusso "sono in ritardo".
 *
 * Solo Kotlin puro (niente Android).
 */
object LateMinutes {
    /** Scelte rapide in minuti. */
    val CHIPS: List<Int> = listOf(5, 10, 15, 20, 30)

    /** Limite lower/upper: rifiuta 0, valori assurdi, non numerici. */
    val RANGE: IntRange = 5..120

    /**
     * Matched against corsaStatus, while CLOSED is matched against status, so "no_show" in both
     * sets blocks the declaration whichever field carries it.
     */
    private val ON_SITE_OR_LATER = setOf("on_location", "pax_onboard", "pax_dropoff", "no_show")
    private val CLOSED = setOf("cancelled", "refunded", "no_show")

    /**
     * Normalizza il testo libero in minuti interi. Restituisce null se non è un
     * integer entro [RANGE].
     */
    fun parse(text: String): Int? {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return null
        // Text like "5m", "10.5" or a number too large for an Int gives null. "-5" parses but then
        // fails the range check.
        val n = trimmed.toIntOrNull() ?: return null
        return n.takeIf { it in RANGE }
    }

    /**
     * Risolve il valore combinando chip e testo libero.
     * Regola: il testo libero vince se valorizzato, altrimenti la chip.
     * Un testo non valido dà null.
     */
    fun resolve(chip: Int?, customText: String): Int? =
        if (customText.isBlank()) chip else parse(customText)

    /**
     * L'autista può dichiarare il ritardo finché NON è on-site (o oltre)
     * e la corsa non è chiusa.
     */
    fun canDeclare(s: ServiceCard): Boolean =
        s.corsaStatus !in ON_SITE_OR_LATER && s.status !in CLOSED

    /**
     * Valore del pill da mostrare sulla card.
     * null quando non c'è un ritardo positivo o si è già on-site (o oltre).
     */
    fun pillMinutes(s: ServiceCard): Int? {
        // Zero or negative minutes mean no pill, the same as no value at all.
        val mins = s.driverLateMinutes?.takeIf { it > 0 } ?: return null
        if (s.corsaStatus in ON_SITE_OR_LATER) return null
        return mins
    }
}
