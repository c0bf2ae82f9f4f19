/*
 * Unit tests that pin the pure day-planning rules of the driver app. They cover checkpoint wire
 * names and phase order, which days to fetch around Rome midnight, and how the next or current
 * ride is picked. They also cover countdown and departure rounding, merging agenda fetches,
 * reconciling a locally edited ride with the server copy, and which detail sheet, buttons and
 * badges appear. Every ride is a copy of one confirmed one-passenger ServiceCard, so each case
 * differs from that baseline only in the fields it sets. Time rules take the instant as an
 * argument, so results never depend on the device clock.
 */
package it.selvitro.driver.logic

import it.selvitro.core.model.RideCheckpoint
import it.selvitro.core.model.RideLive
import it.selvitro.core.model.RideLiveStep
import it.selvitro.core.model.ServiceCard
import it.selvitro.driver.logic.CheckpointLogic.Departure
import it.selvitro.driver.logic.CheckpointLogic.Phase
import it.selvitro.driver.shell.RideSheet
import java.time.Instant
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Regole della giornata: CheckpointLogic, DayPlan, TodayPlan, AgendaPlan, DetailMerge, DetailSheetPlan. */
class PlanRulesTest {
    /**
     * Every time-dependent rule below receives this instant explicitly, so each assertion is
     * reproducible.
     */
    private val now = Instant.parse("2025-03-10T10:00:00Z") // 11:00 a Roma
    /**
     * Baseline ride: it has no scheduledStart, no corsaStatus, no source and no checkpoint, which
     * several tests rely on as the "nothing set" case.
     */
    private val base = ServiceCard(id = "s", status = "confirmed", pax = 1)
    /**
     * Turns a minute offset from now into epoch milliseconds, the unit of scheduledStart; at(-30)
     * is half an hour before now and at(0) equals now.
     */
    private fun at(min: Long) = now.plusSeconds(min * 60).toEpochMilli()
    /**
     * A null offset leaves scheduledStart unset, which is how the ordering tests build an untimed
     * ride.
     */
    private fun ride(id: String, min: Long?, corsa: String? = null, status: String = "confirmed") =
        base.copy(id = id, scheduledStart = min?.let(::at), corsaStatus = corsa, status = status)

    // ---- CheckpointLogic ----

    @Test fun checkpointStatusWrittenPerPhase() {
        // Phase.entries is compared in declaration order, so this also fixes that Departure,
        // OnLocation, Onboard and Dropoff come in lifecycle order and map to the four wire
        // statuses in turn.
        assertEquals(
            listOf("on_the_way", "on_location", "pax_onboard", "pax_dropoff"),
            Phase.entries.map(CheckpointLogic::status),
        )
        // The key is the ride id and the wire status joined by a colon, so each ride and phase
        // pair gets its own key.
        assertEquals("abc:on_location", CheckpointLogic.key("abc", Phase.OnLocation))
    }

    /**
     * Only source "bk" offers a no-show, and an explicit noShowAllowed = false on the checkpoint
     * withdraws it even then.
     */
    @Test fun noShowOfferedOnlyOnBkUnlessCheckpointForbids() {
        assertTrue(CheckpointLogic.offersNoShow(base.copy(source = "bk")))
        assertFalse(CheckpointLogic.offersNoShow(base.copy(source = "bk", checkpoint = RideCheckpoint(noShowAllowed = false))))
        assertFalse(CheckpointLogic.offersNoShow(base.copy(source = "partner")))
    }

    /**
     * Each null case changes one field of a due 50.0 balance: a paid status, a cancelled ride or a
     * zero amount each suppress the balance.
     */
    @Test fun balanceDueOnlyWhenPositiveOpenAndNotCollected() {
        val due = base.copy(balanceAmount = 50.0, balanceStatus = "due")
        assertEquals(50.0, CheckpointLogic.balanceDue(due)!!, 0.0)
        assertNull(CheckpointLogic.balanceDue(due.copy(balanceStatus = "paid")))
        assertNull(CheckpointLogic.balanceDue(due.copy(status = "cancelled")))
        assertNull(CheckpointLogic.balanceDue(due.copy(balanceAmount = 0.0)))
    }

    /**
     * Rome is one hour ahead of UTC in this month. 04:30 UTC is 05:30 local, before 06:00, so the
     * previous day is added first. 22:10 UTC is 23:10 local, so the next day is appended. 11:00
     * local loads only today.
     */
    @Test fun daysToLoadAddYesterdayBefore6AndTomorrowFrom23Rome() {
        assertEquals(listOf("2025-03-09", "2025-03-10"), CheckpointLogic.daysToLoad(Instant.parse("2025-03-10T04:30:00Z")))
        assertEquals(listOf("2025-03-10"), CheckpointLogic.daysToLoad(now))
        assertEquals(listOf("2025-03-10", "2025-03-11"), CheckpointLogic.daysToLoad(Instant.parse("2025-03-10T22:10:00Z")))
    }

    @Test fun nextPhaseFromCheckpointWire() {
        // The phase is read from the checkpoint's wire string, and an unrecognised string yields
        // null instead of a default phase.
        assertEquals(Phase.Onboard, CheckpointLogic.nextPhase(base.copy(checkpoint = RideCheckpoint(phase = "onboard"))))
        assertNull(CheckpointLogic.nextPhase(base.copy(checkpoint = RideCheckpoint(phase = "boh"))))
    }

    /**
     * The list is deliberately unsorted and mixes every exclusion case, so the output order proves
     * the sorting as well as the filtering.
     */
    @Test fun laterDropsCurrentClosedDoneAndEarlierKeepsSameTimeAndUntimedLast() {
        val cur = ride("cur", 10)
        val list = listOf(
            ride("untimed", null), ride("g", 60), ride("earlier", -30), cur, ride("same", 10),
            ride("cancelled", 20, status = "cancelled"), ride("done", 30, corsa = "pax_dropoff"),
        )
        // With cur at +10 minutes, later drops cur itself, "earlier" (-30), "cancelled" and
        // "done". It keeps "same", which shares the +10 start, then "g" (+60), then "untimed"
        // last.
        assertEquals(listOf("same", "g", "untimed"), CheckpointLogic.later(list, cur).map { it.id })
        // Without a current ride, only closed rides are removed, and the rest are ordered by start
        // with untimed ones after every timed one.
        assertEquals(listOf("earlier", "cur", "same", "g", "untimed"), CheckpointLogic.later(list, null).map { it.id })
    }

    @Test fun departureRoundsUpAheadNowWithinFirstMinuteThenSince() {
        // 61 seconds ahead rounds up to 2 minutes, not down to 1.
        assertEquals(Departure.In(2), CheckpointLogic.departure(now.plusSeconds(61), now))
        assertEquals(Departure.Now, CheckpointLogic.departure(now, now))
        // Anything from now back to 59 seconds past still reads as Now.
        assertEquals(Departure.Now, CheckpointLogic.departure(now.minusSeconds(59), now))
        // 190 seconds past is 3 minutes 10 seconds, reported as Since(3), so elapsed time keeps
        // whole minutes only.
        assertEquals(Departure.Since(3), CheckpointLogic.departure(now.minusSeconds(190), now))
    }

    // ---- DayPlan ----

    @Test fun nextUpcomingPrefersInProgressThenFirstWithinGrace() {
        // A ride already at on_location counts as in progress and beats a future ride, even though
        // it was scheduled two hours ago.
        val started = ride("started", -120, corsa = "on_location")
        assertEquals("started", DayPlan.nextUpcoming(listOf(ride("b", 60), started), now)?.id)
        // "grace" started 4 minutes ago and "stale" 6 minutes ago, so the grace window ends
        // somewhere between those two; "done" is closed and ignored.
        val list = listOf(ride("d", 10), ride("grace", -4), ride("stale", -6), ride("done", 5, corsa = "pax_dropoff"))
        // "grace" wins over "d" at +10 because it is the earliest ride still inside the window.
        assertEquals("grace", DayPlan.nextUpcoming(list, now)?.id)
        // Untimed rides never become the next ride, so a list of only stale and untimed rides
        // gives null.
        assertNull(DayPlan.nextUpcoming(listOf(ride("stale", -6), ride("untimed", null)), now))
    }

    @Test fun countdownTiers() {
        // The baseline has no scheduledStart, so there is nothing to count down to.
        assertNull(DayPlan.countdown(base, now))
        // Less than a minute ahead (59 seconds) collapses to Imminent instead of Minutes(0).
        assertEquals(DayPlan.Countdown.Imminent, DayPlan.countdown(base.copy(scheduledStart = now.plusSeconds(59).toEpochMilli()), now))
        assertEquals(DayPlan.Countdown.Minutes(30), DayPlan.countdown(ride("a", 30), now))
        // 135 minutes splits into 2 hours and 15 minutes.
        assertEquals(DayPlan.Countdown.Hours(2, 15), DayPlan.countdown(ride("a", 135), now))
        // Three days plus 5 minutes reports only Days(3); the remainder is dropped at the day
        // tier.
        assertEquals(DayPlan.Countdown.Days(3), DayPlan.countdown(ride("a", 3 * 1440 + 5), now))
    }

    @Test fun dayKeyUsesRomeCalendar() {
        val lateUtc = Instant.parse("2025-03-10T23:30:00Z") // 00:30 dell'11 a Roma
        // 23:30 UTC is already the next calendar day in Rome, so offset 0 gives the Rome date, not
        // the UTC date, and offset 1 the day after that.
        assertEquals("2025-03-11", DayPlan.dayKey(0, lateUtc))
        assertEquals("2025-03-12", DayPlan.dayKey(1, lateUtc))
    }

    // ---- TodayPlan ----

    @Test fun closedByDropoffOrClosingStatus() {
        // A ride is closed either by a dropoff checkpoint or by a closing booking status such as
        // completed; being onboard is still open.
        assertTrue(TodayPlan.isClosed(base.copy(corsaStatus = "pax_dropoff")))
        assertTrue(TodayPlan.isClosed(base.copy(status = "completed")))
        assertFalse(TodayPlan.isClosed(base.copy(corsaStatus = "pax_onboard")))
    }

    @Test fun inProgressWhenStartedOrCheckpointDue() {
        // A started corsaStatus is enough on its own; otherwise the checkpoint's ISO dueAt must be
        // at or before now.
        assertTrue(TodayPlan.inProgress(base.copy(corsaStatus = "on_the_way"), now))
        assertTrue(TodayPlan.inProgress(base.copy(checkpoint = RideCheckpoint(dueAt = now.toString())), now))
        // A dueAt one second after now is not yet due, so the comparison includes equality but
        // nothing later.
        assertFalse(TodayPlan.inProgress(base.copy(checkpoint = RideCheckpoint(dueAt = now.plusSeconds(1).toString())), now))
        assertFalse(TodayPlan.inProgress(base, now))
    }

    @Test fun onlyDropoffRoutesToCloseSheet() {
        // Only the dropoff phase opens the closing sheet, because it may collect a balance; every
        // other phase is confirmed directly.
        assertEquals(TodayPlan.ConfirmRoute.CloseSheet, TodayPlan.confirmRoute(Phase.Dropoff, base))
        assertEquals(TodayPlan.ConfirmRoute.Confirm, TodayPlan.confirmRoute(Phase.OnLocation, base))
    }

    @Test fun currentSkipsClosedThenFallsBackToEarliestOpenSlotOfToday() {
        val closedStarted = ride("closed", -60, corsa = "pax_dropoff")
        // The closed ride started earlier but is skipped, so the open future ride "b" becomes
        // current.
        assertEquals("b", TodayPlan.current(listOf(closedStarted, ride("b", 20)), emptyList(), now)?.id)
        val today = listOf(
            ride("x", -60).copy(slotTime = "10:00"), ride("y", -120).copy(slotTime = "09:00"),
            closedStarted.copy(slotTime = "08:00"),
        )
        // Both open rides are past the grace window, so there is no upcoming one. The fallback
        // then picks the earliest slotTime among open rides, "y" at 09:00, while the closed 08:00
        // ride is skipped.
        assertEquals("y", TodayPlan.current(today, today, now)?.id)
    }

    @Test fun finishedCountOnlyWhenWholeDayClosed() {
        // An empty day has no "all done" count.
        assertNull(TodayPlan.finishedCount(emptyList()))
        // A single open ride keeps the day unfinished, so the count is null.
        assertNull(TodayPlan.finishedCount(listOf(base.copy(status = "completed"), base)))
        // All three rides are closed, yet the result is 2: the completed and dropped-off rides
        // count and the no-show does not.
        assertEquals(2, TodayPlan.finishedCount(listOf(
            base.copy(status = "completed"), base.copy(corsaStatus = "pax_dropoff"), base.copy(status = "no_show"),
        )))
        // A day closed only by no-shows counts zero finished rides and reports null instead of 0.
        assertNull(TodayPlan.finishedCount(listOf(base.copy(status = "no_show"))))
    }

    @Test fun confirmWithinRoundsUpAndExpiresAtNow() {
        // A missing deadline and a deadline equal to now both give null, so a request expires
        // exactly at its deadline.
        assertNull(TodayPlan.confirmWithinMinutes(null, now))
        assertNull(TodayPlan.confirmWithinMinutes(now, now))
        // 90 seconds left rounds up to 2 minutes.
        assertEquals(2, TodayPlan.confirmWithinMinutes(now.plusSeconds(90), now))
    }

    // ---- AgendaPlan ----

    private fun day(key: String, s: List<ServiceCard>?) = AgendaPlan.Day(key, java.time.LocalDate.parse(key), s)

    /**
     * A Day with a null list stands for a failed fetch, and an empty list for a successful fetch
     * with no rides.
     */
    @Test fun outcomeCountsFailedDays() {
        val ok = day("2025-03-10", emptyList())
        val ko = day("2025-03-11", null)
        assertEquals(AgendaPlan.Outcome.Complete, AgendaPlan.outcome(listOf(ok, ok)))
        assertEquals(AgendaPlan.Outcome.Partial(1), AgendaPlan.outcome(listOf(ok, ko, ok)))
        assertEquals(AgendaPlan.Outcome.AllFailed, AgendaPlan.outcome(listOf(ko, ko)))
        // With no days there are no failures, so the outcome is Complete.
        assertEquals(AgendaPlan.Outcome.Complete, AgendaPlan.outcome(emptyList()))
    }

    @Test fun mergeKeepsPreviousListOnlyForRefailedDays() {
        val prev = listOf(day("2025-03-10", listOf(base)), day("2025-03-11", null), day("2025-03-12", listOf(base)))
        val fresh = listOf(day("2025-03-10", null), day("2025-03-11", null), day("2025-03-12", emptyList()), day("2025-03-13", null))
        // Without a previous result, the fresh list is returned unchanged.
        assertEquals(fresh, AgendaPlan.merge(null, fresh))
        // Only day 0 comes from prev: it failed now but had data before. Day 1 failed both times
        // and stays null, day 2's fresh empty list replaces the old data, and day 3 is new.
        assertEquals(listOf(prev[0], fresh[1], fresh[2], fresh[3]), AgendaPlan.merge(prev, fresh))
    }

    // ---- DetailMerge ----

    private val live = RideLive(steps = listOf(RideLiveStep(phase = "departure", done = true)))
    /**
     * Local copy: the driver has tapped on_location, and live data is not loaded yet.
     */
    private val local = base.copy(corsaStatus = "on_location", live = null)
    /**
     * Server copy is one step behind, at on_the_way, but carries a lateness value, live steps and
     * a checkpoint that the merge must either take or hold back.
     */
    private val server = base.copy(corsaStatus = "on_the_way", driverLateMinutes = 10, live = live, checkpoint = RideCheckpoint(phase = "on_location"))
    /**
     * Pending record of the on_location tap sent at now; advancing marks it as a move forward,
     * which changes how a server that is ahead is treated.
     */
    private val sent = DetailMerge.Pending().withStatus("on_location", advancing = true, at = now)

    @Test fun noPendingServerWinsEverything() {
        // With nothing pending, the merge takes the server copy whole, and lastRead snapshots its
        // statuses for later change detection.
        val (m, p) = DetailMerge.merge(local, server, DetailMerge.Pending(), now)
        assertEquals(server, m)
        assertTrue(p.isEmpty)
        assertNull(p.at)
        assertEquals(DetailMerge.Read.of(server), p.lastRead)
    }

    @Test fun pendingStatusHoldsLocalUntilServerCatchesUp() {
        // Ten seconds later is still inside the TTL, so the pending status keeps overriding the
        // server.
        val (m, p) = DetailMerge.merge(local, server, sent, now.plusSeconds(10))
        assertEquals("on_location", m.corsaStatus)
        assertNull(m.live) // checkpoint e live restano locali finché lo stato è pending
        assertEquals(10, m.driverLateMinutes) // il ritardo segue sempre il server
        assertTrue(p.hasStatus && p.advancing)
        assertEquals(now, p.at)
    }

    @Test fun serverConfirmingOrPassingAdvancingStatusClearsPending() {
        // Once the server reports the pending status itself, the pending record clears and the
        // server's live data is adopted.
        val (m1, p1) = DetailMerge.merge(local, server.copy(corsaStatus = "on_location"), sent, now)
        assertEquals(live, m1.live)
        assertTrue(p1.isEmpty)
        // A server already past an advancing pending status also clears it, since the server has
        // overtaken the local move.
        val (m2, p2) = DetailMerge.merge(local, server.copy(corsaStatus = "pax_onboard"), sent, now)
        assertEquals("pax_onboard", m2.corsaStatus)
        assertFalse(p2.hasStatus)
    }

    @Test fun nonAdvancingPendingIgnoresServerAhead() {
        // A non-advancing pending (a move back to on_the_way) stands for a deliberate correction,
        // so it is not cleared by a server that is further ahead.
        val back = DetailMerge.Pending().withStatus("on_the_way", advancing = false, at = now)
        val (m, p) = DetailMerge.merge(local.copy(corsaStatus = "on_the_way"), server.copy(corsaStatus = "on_location"), back, now)
        assertEquals("on_the_way", m.corsaStatus)
        assertTrue(p.hasStatus)
    }

    @Test fun pendingExpiresAtTtlButNeverWithoutTimestamp() {
        // At exactly now + TTL the pending status has expired and the server status wins.
        assertEquals("on_the_way", DetailMerge.merge(local, server, sent, now.plus(DetailMerge.TTL)).first.corsaStatus)
        val undated = sent.copy(at = null)
        // A pending record without a timestamp never expires, even an hour later.
        assertEquals("on_location", DetailMerge.merge(local, server, undated, now.plusSeconds(3600)).first.corsaStatus)
    }

    @Test fun serverChangeSinceLastReadWins() {
        // lastRead holds a null corsaStatus, the server now shows on_the_way, so the server
        // changed since it was last read and overrides the pending tap inside the TTL.
        val p = sent.copy(lastRead = DetailMerge.Read(corsaStatus = null, status = "confirmed", balanceStatus = null))
        assertEquals("on_the_way", DetailMerge.merge(local, server, p, now).first.corsaStatus)
    }

    @Test fun noShowAndCollectedPendingHoldUntilServerConfirms() {
        val pend = DetailMerge.Pending(noShow = true, collected = true, at = now)
        val loc = base.copy(status = "no_show", balanceStatus = "collected")
        // The server still shows confirmed and a due balance, so the local no-show and collected
        // values are held.
        val (m1, p1) = DetailMerge.merge(loc, base.copy(balanceStatus = "due"), pend, now)
        assertEquals("no_show", m1.status)
        assertEquals("collected", m1.balanceStatus)
        assertTrue(p1.noShow && p1.collected)
        // The server now shows the no-show and a paid balance, so both flags clear and the
        // server's "paid" replaces the local "collected".
        val (m2, p2) = DetailMerge.merge(loc, base.copy(status = "no_show", balanceStatus = "paid"), pend, now)
        assertEquals("paid", m2.balanceStatus)
        assertTrue(p2.isEmpty)
    }

    // ---- DetailSheetPlan ----

    private val today = "2025-03-10"

    @Test fun initialSheetOpensOnlyWhenAllowed() {
        val bk = base.copy(source = "bk", date = today)
        // No requested sheet means nothing opens.
        assertNull(DetailSheetPlan.initial(null, bk, today))
        assertEquals(RideSheet.Late, DetailSheetPlan.initial(RideSheet.Late, bk, today))
        // The late sheet is refused once the driver is on site.
        assertNull(DetailSheetPlan.initial(RideSheet.Late, bk.copy(corsaStatus = "on_location"), today))
        // Collect opens only once the passenger is onboard, and the baseline status in the next
        // line refuses it.
        assertEquals(RideSheet.Collect, DetailSheetPlan.initial(RideSheet.Collect, bk.copy(corsaStatus = "pax_onboard"), today))
        assertNull(DetailSheetPlan.initial(RideSheet.Collect, bk, today))
        assertEquals(RideSheet.NoShow, DetailSheetPlan.initial(RideSheet.NoShow, bk, today))
        // A no-show sheet is only allowed for a ride dated today.
        assertNull(DetailSheetPlan.initial(RideSheet.NoShow, bk.copy(date = "2025-03-11"), today))
    }

    @Test fun closeButtonAtDropoffOrClosedWithBalance() {
        // Onboard shows the close button, since dropoff is the next step.
        assertTrue(DetailSheetPlan.showsCloseButton(base.copy(corsaStatus = "pax_onboard")))
        // An already completed ride still shows it while a balance amount exists, and not without
        // one.
        assertTrue(DetailSheetPlan.showsCloseButton(base.copy(status = "completed", balanceAmount = 20.0)))
        assertFalse(DetailSheetPlan.showsCloseButton(base.copy(status = "completed")))
        assertFalse(DetailSheetPlan.showsCloseButton(base))
    }

    @Test fun noShowHiddenBlockedOrAllowed() {
        val bk = base.copy(source = "bk", date = today)
        // Hidden covers a non-bk source, a closed booking and a dropped-off ride. Another day
        // gives Blocked instead, which tells the driver why the action is unavailable.
        assertEquals(DetailSheetPlan.NoShow.Hidden, DetailSheetPlan.noShow(bk.copy(source = null), today))
        assertEquals(DetailSheetPlan.NoShow.Hidden, DetailSheetPlan.noShow(bk.copy(status = "completed"), today))
        assertEquals(DetailSheetPlan.NoShow.Hidden, DetailSheetPlan.noShow(bk.copy(corsaStatus = "pax_dropoff"), today))
        assertTrue(DetailSheetPlan.noShow(bk.copy(date = "2025-03-11"), today) is DetailSheetPlan.NoShow.Blocked)
        assertEquals(DetailSheetPlan.NoShow.Allowed, DetailSheetPlan.noShow(bk, today))
    }

    @Test fun actionPhaseFollowsCheckpointElseStepAfterStatus() {
        // A cancelled ride has no action even if its checkpoint asks for one.
        assertNull(DetailSheetPlan.actionPhase(base.copy(status = "cancelled", checkpoint = RideCheckpoint(phase = "departure"))))
        // The checkpoint's phase overrides the step that corsaStatus alone would imply.
        assertEquals(Phase.Onboard, DetailSheetPlan.actionPhase(base.copy(corsaStatus = "on_the_way", checkpoint = RideCheckpoint(phase = "onboard"))))
        // Without a checkpoint, each status maps to the phase after it, and no status at all
        // starts at Departure.
        assertEquals(
            listOf(Phase.Departure, Phase.OnLocation, Phase.Onboard, Phase.Dropoff),
            listOf(null, "on_the_way", "on_location", "pax_onboard").map { DetailSheetPlan.actionPhase(base.copy(corsaStatus = it)) },
        )
    }

    @Test fun transportBadgeOrderAndDelayThreshold() {
        // The first argument chooses train (true) or flight (false).
        fun kind(train: Boolean, st: String?, d: Int? = null) = DetailSheetPlan.transportBadge(train, st, d)?.kind
        // Cancelled applies to both transport kinds.
        assertEquals(DetailSheetPlan.BadgeKind.Cancelled, kind(true, "cancelled"))
        assertEquals(DetailSheetPlan.BadgeKind.Diverted, kind(false, "diverted"))
        // Diverted and Landed exist only for flights and Arrived only for trains, so each gives
        // null for the other kind.
        assertNull(kind(true, "diverted"))
        assertEquals(DetailSheetPlan.BadgeKind.Landed, kind(false, "landed"))
        assertEquals(DetailSheetPlan.BadgeKind.Arrived, kind(true, "arrived"))
        assertNull(kind(false, "arrived"))
        // A 15-minute delay is the first to show an amber Delay badge that carries the minutes.
        assertEquals(DetailSheetPlan.TransportBadge(DetailSheetPlan.BadgeKind.Delay, DetailSheetPlan.BadgeTone.Amber, 15), DetailSheetPlan.transportBadge(false, "active", 15))
        // 14 minutes still reads as on time, as does a missing delay on an active flight.
        assertEquals(DetailSheetPlan.BadgeKind.OnTime, kind(true, "scheduled", 14))
        assertEquals(DetailSheetPlan.BadgeKind.OnTime, kind(false, "active", null))
        // An unknown status yields no badge.
        assertNull(kind(false, "unknown"))
    }

    @Test fun kickerJoinsRefAndLocalizedDay() {
        val s = base.copy(refCode = "BK-1", date = "2025-01-06T08:00:00Z")
        // The ref code and the localized short day are joined with " · ".
        assertEquals("BK-1 · Lun 6 gen", DetailSheetPlan.kicker(s, Locale.ITALIAN))
        // A blank ref code is left out instead of leaving a dangling separator, and an unparsable
        // date likewise drops the day part.
        assertEquals("Lun 6 gen", DetailSheetPlan.kicker(s.copy(refCode = ""), Locale.ITALIAN))
        assertEquals("BK-1", DetailSheetPlan.kicker(s.copy(date = "boh"), Locale.ITALIAN))
    }
}
