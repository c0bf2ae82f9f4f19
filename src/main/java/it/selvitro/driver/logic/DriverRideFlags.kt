package it.selvitro.driver.logic

import it.selvitro.core.model.ServiceCard
import java.util.Locale

/**
 * Presentation of two transport facts that travel on the [ServiceCard]:
 * the child seat requested and the mid-route stop.
 */
object DriverRideFlags {

    // Non-breaking space between figure and unit: "15 min" must not come
    // unstuck from the number on a narrow line.
    private const val NBSP = "\u00A0"

    /** Plain-text labels, localized at CALL time (see [labels]). */
    data class Labels(val childSeat: String, val childSeatRequested: String, val stop: String)

    // The device language, read at each call.
    val currentLanguage: String get() = Locale.getDefault().language

    /**
     * Only the first two letters count; any other or empty language falls back to the Italian
     * labels.
     */
    fun labels(language: String = currentLanguage): Labels = when (language.take(2)) {
        "en" -> Labels("Child seat", "Child seat requested", "Stop")
        "de" -> Labels("Kindersitz", "Kindersitz angefragt", "Zwischenstopp")
        "fr" -> Labels("Siège enfant", "Siège enfant demandé", "Arrêt")
        else -> Labels("Seggiolino", "Seggiolino richiesto", "Sosta")
    }

    /**
     * A null flag counts as no child seat.
     */
    fun hasChildSeat(service: ServiceCard): Boolean = service.childSeat == true

    fun hasStop(service: ServiceCard): Boolean = stopSummary(service) != null

    /** "15 min" / "1 h" / "1 h 20 min"; null if missing or not positive. */
    fun duration(minutes: Int?): String? {
        if (minutes == null || minutes <= 0) return null
        // Example: 80 splits into 1 and 20, shown as "1 h 20 min"; 60 gives "1 h".
        val h = minutes / 60
        val m = minutes % 60
        return when {
            h == 0 -> "$m${NBSP}min"
            m == 0 -> "$h${NBSP}h"
            else -> "$h${NBSP}h${NBSP}$m${NBSP}min"
        }
    }

    /**
     * The stop as "place · duration", with whichever parts are present;
     * null when neither is.
     *
     * When [maxPlaceLength] is given, a longer place is cut and ends with an
     * ellipsis; otherwise the place is shown whole.
     */
    fun stopSummary(service: ServiceCard, maxPlaceLength: Int? = null): String? {
        // Null and whitespace-only names become empty and drop out of the summary.
        val name = service.stopName?.trim().orEmpty()
        val place = if (maxPlaceLength != null && name.length > maxPlaceLength) {
            // Keeps the result at most maxPlaceLength long: with 24, that is 23 characters plus
            // the ellipsis. maxPlaceLength must be at least 1, since take rejects a negative
            // count.
            name.take(maxPlaceLength - 1).trimEnd() + "…"
        } else {
            name
        }
        val parts = listOfNotNull(
            place.takeIf { it.isNotEmpty() },
            duration(service.stopMinutes),
        )
        return parts.takeIf { it.isNotEmpty() }?.joinToString(" · ")
    }

    /** The localized stop label followed by the shortened summary; see [stopSummary]. */
    fun stopPill(service: ServiceCard, language: String = currentLanguage): String? =
        stopSummary(service, maxPlaceLength = PILL_PLACE_MAX_LENGTH)?.let { "${labels(language).stop} $it" }

    /** Longest place shown in [stopPill] before it is cut. */
    const val PILL_PLACE_MAX_LENGTH = 24
}
