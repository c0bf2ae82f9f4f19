package it.selvitro.driver.logic

import it.selvitro.core.model.ServiceCard
import java.time.Duration
import java.time.Instant

/**
 * Riconciliazione ottimistica server-wins della scheda corsa.
 *
 * Ogni campo con un pending locale (stato corsa, no-show, incassato) tiene il valore locale
 * finché il pending è ancora valido (entro [TTL]), il server non lo ha confermato e l'altro
 * non ha cambiato quel campo rispetto all'ultima lettura; altrimenti vince il server.
 */
object DetailMerge {
    // Catena corsa in avanti.
    private val STEPS = listOf("on_the_way", "on_location", "pax_onboard", "pax_dropoff")
    private val COLLECTED = setOf("collected", "paid")
    val TTL: Duration = Duration.ofSeconds(30)

    /**
     * An unknown fresh value (index -1) is never ahead, while a null or unknown wanted value (also
     * -1) is behind every known step. For example, fresh "pax_onboard" (2) against wanted
     * "on_location" (1) gives true.
     */
    private fun ahead(fresh: String?, wanted: String?): Boolean {
        val i = STEPS.indexOf(fresh)
        return i >= 0 && i > STEPS.indexOf(wanted)
    }

    // Per ogni campo: il valore del server si prende se non c'è pending, se è scaduto, se coincide
    // con quanto atteso (o, per una freccia in avanti, lo supera) o se l'altro lo ha cambiato.
    fun merge(local: ServiceCard, fresh: ServiceCard, pending: Pending, now: Instant): Pair<ServiceCard, Pending> {
        val reading = Read.of(fresh)
        val prev = pending.lastRead
        // A pending with no timestamp never expires. The boundary counts as expired: at 10:00:00
        // plus the 30 s TTL expires at exactly 10:00:30.
        val expired = pending.at != null && !now.isBefore(pending.at.plus(TTL))

        val statusTaken = !(pending.hasStatus && !expired &&
            fresh.corsaStatus != pending.corsaStatus &&
            (!pending.advancing || !ahead(fresh.corsaStatus, pending.corsaStatus)) &&
            !changed(prev, reading) { it.corsaStatus })

        // The no-show is confirmed only by the exact "no_show" value. A fresh status that differs
        // from the last read also hands the field to the server.
        val noShowTaken = !(pending.noShow && !expired && fresh.status != "no_show" &&
            !changed(prev, reading) { it.status })
        val collTaken = !(pending.collected && !expired && fresh.balanceStatus !in COLLECTED &&
            !changed(prev, reading) { it.balanceStatus })

        // Checkpoint e dati live seguono il server solo quando sia stato corsa sia no-show vengono dal server.
        val both = statusTaken && noShowTaken
        val merged = local.copy(
            status = if (noShowTaken) fresh.status else local.status,
            corsaStatus = if (statusTaken) fresh.corsaStatus else local.corsaStatus,
            balanceStatus = if (collTaken) fresh.balanceStatus else local.balanceStatus,
            driverLateMinutes = fresh.driverLateMinutes,
            driverLateAt = fresh.driverLateAt,
            live = if (both) fresh.live else local.live,
            checkpoint = if (both) fresh.checkpoint else local.checkpoint,
            checkpointDone = if (both) fresh.checkpointDone else local.checkpointDone,
        )

        // lastRead is always replaced with this reading, so the next merge compares against it.
        val nextPending = pending.copy(
            hasStatus = !statusTaken,
            corsaStatus = if (statusTaken) null else pending.corsaStatus,
            advancing = if (!statusTaken) pending.advancing else false,
            noShow = !noShowTaken,
            collected = !collTaken,
            at = if (statusTaken && noShowTaken && collTaken) null else pending.at,
            lastRead = reading,
        )
        return merged to nextPending
    }

    // L'altro ha cambiato il campo nella lettura più recente. Senza lettura previa non so.
    private fun changed(prev: Read?, now: Read, of: (Read) -> String?): Boolean =
        prev != null && of(prev) != of(now)

    // Stato dell'overlay ottimistico: una freccia pendente + i due eventi fuori-catena (no-show, incassato).
    data class Pending(
        val hasStatus: Boolean = false,
        val corsaStatus: String? = null,
        val advancing: Boolean = false,
        val noShow: Boolean = false,
        val collected: Boolean = false,
        val at: Instant? = null,
        // Ultima lettura ricevuta dal server (null: nessuna).
        val lastRead: Read? = null,
    ) {
        // Only the three flags count; at and lastRead do not make a Pending non-empty.
        val isEmpty: Boolean get() = !hasStatus && !noShow && !collected

        fun withStatus(status: String?, advancing: Boolean, at: Instant): Pending =
            copy(hasStatus = true, corsaStatus = status, advancing = advancing, at = at)

        // Restarts the TTL window without changing which fields are pending.
        fun markedAt(at: Instant): Pending = copy(at = at)
    }

    // Solo i campi letti dalla riconciliazione.
    data class Read(val corsaStatus: String?, val status: String, val balanceStatus: String?) {
        companion object {
            fun of(s: ServiceCard): Read =
                Read(corsaStatus = s.corsaStatus, status = s.status, balanceStatus = s.balanceStatus)
        }
    }
}
