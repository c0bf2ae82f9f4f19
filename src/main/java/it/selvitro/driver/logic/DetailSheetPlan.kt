package it.selvitro.driver.logic

import it.selvitro.core.model.ServiceCard
import it.selvitro.core.model.noShowBlockReason
import it.selvitro.driver.shell.RideSheet
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Pure decisions behind the service detail sheet.
 */
object DetailSheetPlan {

    /** Whether a requested side-sheet may open: must be declarable / the close button shown / no-show allowed. */
    fun initial(requested: RideSheet?, service: ServiceCard, today: String): RideSheet? = when (requested) {
        null -> null
        RideSheet.Late -> if (LateMinutes.canDeclare(service)) RideSheet.Late else null
        RideSheet.Collect -> if (showsCloseButton(service)) RideSheet.Collect else null
        // Blocked and Hidden both refuse to open the sheet; only Allowed opens it.
        RideSheet.NoShow -> if (noShow(service, today) is NoShow.Allowed) RideSheet.NoShow else null
    }

    /** Whether the close button shows: the next phase is dropoff, or the service is closed with a balance due. */
    fun showsCloseButton(s: ServiceCard): Boolean {
        val phase = actionPhase(s)
        return phase == CheckpointLogic.Phase.Dropoff || (TodayPlan.isClosed(s) && CheckpointLogic.balanceDue(s) != null)
    }

    sealed interface NoShow {
        data object Allowed : NoShow
        data object Hidden : NoShow
        data class Blocked(val reason: String) : NoShow
    }

    /**
     * No-show declaration for a still-open "bk" booking: blocked with the reason from noShowBlockReason,
     * otherwise allowed. Hidden for other sources, closed statuses or once the dropoff is reached.
     */
    fun noShow(service: ServiceCard, today: String): NoShow = when {
        service.source != "bk" -> NoShow.Hidden
        service.status in NO_SHOW_CLOSED -> NoShow.Hidden
        service.corsaStatus == "pax_dropoff" -> NoShow.Hidden // already reached the dropoff checkpoint
        else -> noShowBlockReason(service.date, today)?.let { NoShow.Blocked(it) } ?: NoShow.Allowed
    }

    /**
     * The next checkpoint phase, or null once closed: CheckpointLogic.nextPhase, otherwise the phase
     * following the current step status.
     */
    fun actionPhase(s: ServiceCard): CheckpointLogic.Phase? {
        // A closed service never consults nextPhase or the step status.
        if (TodayPlan.isClosed(s)) return null
        CheckpointLogic.nextPhase(s)?.let { return it }
        val i = STEP_STATUSES.indexOf(s.corsaStatus)
        // A null or unknown status gives index -1, so the first phase is returned; after the last
        // status, getOrNull returns null instead of throwing.
        return CheckpointLogic.Phase.entries.getOrNull(i + 1)
    }

    enum class BadgeKind { Cancelled, Diverted, Landed, Arrived, Delay, OnTime }
    enum class BadgeTone { Ok, Info, Amber, Danger }
    data class TransportBadge(val kind: BadgeKind, val tone: BadgeTone, val delayMinutes: Int? = null)

    /**
     * The flight/train badge. Order: cancelled, diverted (air-only), landed (air-only), arrived (rail-only),
     * then, for an active or scheduled transport, the delay badge (15+ minutes) or on time; null otherwise.
     */
    fun transportBadge(isTrain: Boolean, status: String?, delay: Int?): TransportBadge? = when {
        /**
         * Checked first, so it wins over every other status for both air and rail.
         */
        status == "cancelled" -> TransportBadge(BadgeKind.Cancelled, BadgeTone.Danger)
        status == "diverted" && !isTrain -> TransportBadge(BadgeKind.Diverted, BadgeTone.Danger)
        status == "landed" && !isTrain -> TransportBadge(BadgeKind.Landed, BadgeTone.Info)
        status == "arrived" && isTrain -> TransportBadge(BadgeKind.Arrived, BadgeTone.Info)
        /**
         * A null delay counts as 0, so it shows on time; 14 minutes is on time, 15 shows Delay
         * carrying 15.
         */
        status == "active" || status == "scheduled" -> if ((delay ?: 0) >= 15) {
            TransportBadge(BadgeKind.Delay, BadgeTone.Amber, delay)
        } else {
            TransportBadge(BadgeKind.OnTime, BadgeTone.Ok)
        }
        else -> null
    }

    /** The kicker line: ref code and the formatted service date, dot-separated. */
    fun kicker(service: ServiceCard, locale: Locale): String {
        val ref = service.refCode?.takeIf { it.isNotEmpty() }
        // Keeps the date part of a timestamp; a value that fails to parse drops the day, leaving
        // the ref alone.
        val iso = service.date?.take(10)
        val day = iso?.let {
            val date = runCatching { LocalDate.parse(it) }.getOrNull()
            val raw = date?.format(DateTimeFormatter.ofPattern("EEE d MMM", locale))
            // Removes the dots some locales put after abbreviated day and month names.
            raw?.replace(".", "")?.replaceFirstChar { c -> c.titlecase(locale) }
        }
        // Empty when both the ref and the day are missing.
        return listOfNotNull(ref, day).joinToString(" · ")
    }

    private val NO_SHOW_CLOSED = setOf("cancelled", "refunded", "no_show", "completed")
    private val STEP_STATUSES = listOf("on_the_way", "on_location", "pax_onboard", "pax_dropoff")
}
