package it.selvitro.driver.logic

import it.selvitro.core.model.ServiceCard
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Prossima-corsa selection, countdown and timeline phases for the day plan.
 * Pure & testable; zero UI/OS deps.
 */
object DayPlan {
    /** Europe/Rome — day buckets & countdowns are Rome-local. */
    val rome: ZoneId = ZoneId.of("Europe/Rome")

    /**
     * A corsa that started up to 5 minutes ago still counts as upcoming, so it stays featured
     * briefly after its start time.
     */
    private const val GRACE_SECONDS = 5 * 60L

    private val IN_PROGRESS = setOf("on_the_way", "on_location", "pax_onboard")

    /** Upcoming-corsa countdown tiers (days / hours+min / minutes / imminent). */
    sealed interface Countdown {
        data class Days(val d: Int) : Countdown
        data class Hours(val h: Int, val m: Int) : Countdown
        data class Minutes(val m: Int) : Countdown
        data object Imminent : Countdown
    }

    /** Distinguishes the prossima corsa from the rest: done / next / later. */
    enum class Phase { Done, Next, Later }

    /** Inline phase pill. */
    enum class PhasePill { Next, NoShow, Completed }

    data class TimelineEntry(val service: ServiceCard, val phase: Phase) {
        val id get() = service.id
    }

    /**
     * Services without a scheduled start sort last, via Instant.MAX.
     */
    private fun sorted(services: List<ServiceCard>): List<ServiceCard> =
        services.sortedBy { it.scheduledStart?.let(Instant::ofEpochMilli) ?: Instant.MAX }

    private fun start(s: ServiceCard): Instant? = s.scheduledStart?.let(Instant::ofEpochMilli)

    private fun isDone(s: ServiceCard): Boolean =
        s.corsaStatus == "pax_dropoff" || s.status == "no_show"

    private fun isInProgress(s: ServiceCard): Boolean = s.corsaStatus in IN_PROGRESS

    /**
     * The corsa to feature as upcoming: in-progress first; else the first
     * not-done starting no earlier than the grace window; else null.
     */
    fun nextUpcoming(services: List<ServiceCard>, now: Instant): ServiceCard? {
        val list = sorted(services)
        // An in-progress corsa is featured ahead of anything else, however long ago it started.
        list.firstOrNull { !isDone(it) && isInProgress(it) }?.let { return it }
        val threshold = now.minusSeconds(GRACE_SECONDS)
        // A missing start maps to Instant.MIN, so such a service never passes the threshold and is
        // never picked here.
        return list.firstOrNull { !isDone(it) && (start(it) ?: Instant.MIN) >= threshold }
    }

    /** Countdown for the prossima corsa; null if it has no scheduled start. */
    fun countdown(service: ServiceCard, now: Instant): Countdown? {
        val st = start(service) ?: return null
        val ms = st.toEpochMilli() - now.toEpochMilli()
        // Integer division truncates toward zero: 59 seconds left gives 0 and so Imminent, and any
        // past start is Imminent too.
        val minutes = (ms / 60_000L).toInt()
        return when {
            minutes <= 0 -> Countdown.Imminent
            minutes < 60 -> Countdown.Minutes(minutes)
            // Days start only at 48 hours: 2880 minutes gives Days(2), while 1500 minutes falls
            // through to Hours(25, 0).
            minutes >= 2880 -> Countdown.Days(minutes / 1440)
            else -> Countdown.Hours(minutes / 60, minutes % 60)
        }
    }

    /** Chronological timeline with each service's phase (one "next", rest done/later). */
    fun timeline(services: List<ServiceCard>, now: Instant): List<TimelineEntry> {
        val nextId = nextUpcoming(services, now)?.id
        return sorted(services).map { s ->
            val phase = when {
                isDone(s) -> Phase.Done
                // The done check runs first, so a done service is never Next even if it shares
                // nextId.
                s.id == nextId -> Phase.Next
                else -> Phase.Later
            }
            TimelineEntry(s, phase)
        }
    }

    fun phasePill(phase: Phase?, service: ServiceCard): PhasePill? = when (phase) {
        Phase.Next -> PhasePill.Next
        // Any other phase, including null and Later, gets no pill.
        Phase.Done -> if (service.status == "no_show") PhasePill.NoShow else PhasePill.Completed
        else -> null
    }

    /** Rome-local date of day [offset] days from [from]. */
    fun dayDate(offset: Int, from: Instant): LocalDate =
        from.atZone(rome).toLocalDate().plusDays(offset.toLong())

    /**
     * LocalDate.toString yields an ISO yyyy-MM-dd key, e.g. offset 1 from a Rome-local Monday
     * gives Tuesday's date.
     */
    fun dayKey(offset: Int, from: Instant): String = dayDate(offset, from).toString()
}
