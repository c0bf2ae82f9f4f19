package it.selvitro.driver.logic

import it.selvitro.core.model.RideLivePills
import it.selvitro.core.model.ServiceCard
import java.net.URLEncoder

/**
 * Contatto del cliente sulla card della corsa.
 *
 * Solo Kotlin puro (niente import Android).
 */
object RideContact {

    /** Cifre normalizzate: via spazi/trattini, 00 -> +, 10 cifre italiane senza indicativo -> +39. */
    private fun digits(s: ServiceCard): String {
        // Only digits and '+' survive, so "+39 333-123 4567" becomes "+393331234567".
        val raw = (s.guestPhone ?: "").filter { it.isDigit() || it == '+' }
        return when {
            raw.startsWith("00") -> "+" + raw.drop(2)
            // Ten digits starting with 3 and no prefix get +39, e.g. "3331234567" becomes
            // "+393331234567". Other lengths are kept as they are.
            !raw.startsWith("+") && raw.length == 10 && raw.startsWith("3") -> "+39$raw"
            else -> raw
        }
    }

    /** Numero da mostrare sulla card (come scritto, niente etichette). */
    fun phoneLine(s: ServiceCard, unavailable: String): String =
        (s.guestPhone ?: "").trim().ifEmpty { unavailable }

    /** Una chiamata/invio è possibile solo con abbastanza cifre per comporre. */
    private fun usable(s: ServiceCard): String? =
        digits(s).takeIf { it.count(Char::isDigit) >= 6 }

    /**
     * Null when fewer than 6 digits remain; a '+' does not count toward the 6.
     */
    fun telUrl(s: ServiceCard): String? = usable(s)?.let { "tel:$it" }

    /** Link wa.me col numero senza "+" e il testo codificato (spazi come %20). */
    fun whatsAppUrl(s: ServiceCard, text: String): String? {
        val d = usable(s) ?: return null
        val msg = URLEncoder.encode(text, "UTF-8").replace("+", "%20")
        // wa.me takes digits only, so the leading '+' is stripped. "0039…" was already turned into
        // "+39…" and ends as "39…".
        return "https://wa.me/${d.replace("+", "")}?text=$msg"
    }

    /**
     * Tipo di chiusura della card.
     *
     * Il no-show non ha orario. L'orario del drop-off c'è solo se
     * il checkpoint di drop-off lo ha registrato.
     */
    sealed interface Closed {
        /** Cliente non presente: nessun orario. */
        data object NoShow : Closed

        /** Drop-off registrato, con l'orario di Roma. */
        data class At(val hhmm: String) : Closed

        /** Chiusa senza orario registrato. */
        data object Plain : Closed
    }

    fun closedKind(s: ServiceCard): Closed? {
        // Checked first, so no_show wins even when a drop-off is also recorded.
        if (s.status == "no_show") return Closed.NoShow
        val droppedOff = s.corsaStatus == "pax_dropoff" || s.status == "completed"
        if (!droppedOff) return null
        // Only the first "dropoff" checkpoint is used. If no time comes back, the card closes as
        // Plain.
        val at = RideLivePills.romeTime(
            s.checkpointDone
                ?.firstOrNull { it.phase == "dropoff" }
                ?.at
        )
        return if (at != null) Closed.At(at) else Closed.Plain
    }
}
