package it.selvitro.core.model

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Lettura degli istanti ISO del backend. */
object RideLivePills {
    private val rome = ZoneId.of("Europe/Rome")
    private val hhmm = DateTimeFormatter.ofPattern("HH:mm").withZone(rome)

    /** L'istante ISO, o null se manca o non si legge. */
    fun parseInstant(iso: String?): Instant? =
        iso?.let { runCatching { Instant.parse(it) }.getOrNull() }

    /** "HH:mm" sull'orologio di Roma, o null. */
    fun romeTime(iso: String?): String? = parseInstant(iso)?.let(hhmm::format)
}
