/*
 * Tests the driver shell's navigation rules. ShellBackPolicy decides what a back press does, and
 * DriverNav keeps a separate stack for each tab plus the profile and office overlays.
 * DriverOpenRequests holds a single pending "open this ride" request. consumeOpenRequest takes
 * that request, loads the rides of a day through the lambda passed to it, and opens the matching
 * ride on Oggi. It falls back to Oggi when the ride is not found or the load fails.
 */
package it.selvitro.driver.shell

import it.selvitro.core.model.ServiceCard
import it.selvitro.driver.logic.DriverAlarm.PendingRide
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** Shell: precedenza del back, stack per scheda, richieste di apertura corsa. */
class ShellRulesTest {
    private val ride = ServiceCard(id = "s1", status = "confirmed", pax = 1)
    /**
     * This is 23:30 UTC, which in March is 00:30 of the next day in Rome; that is why the test
     * with no day expects 2025-03-11.
     */
    private val now = Instant.parse("2025-03-10T23:30:00Z") // già l'11 a Roma

    /**
     * DriverOpenRequests is a shared object, so a request left over from one test would otherwise
     * be picked up by the next.
     */
    @Before fun clean() = DriverOpenRequests.clear()

    @Test fun backClosesOverlaysThenPopsThenGoesToOggiThenExits() {
        // The flags are, in order: navigator open, shell sheet open, profile open, and current
        // tab's stack empty.
        fun back(nav: Boolean, sheet: Boolean, profile: Boolean, empty: Boolean, tab: DriverTab = DriverTab.Agenda) =
            ShellBackPolicy.onBack(nav, sheet, profile, empty, tab)
        // Each later assertion clears the highest flag that is still set, which shows the
        // precedence: navigator, sheet, profile, pop, then tab.
        assertEquals(BackAction.CloseNavigator, back(true, true, true, false))
        assertEquals(BackAction.CloseShellSheet, back(false, true, true, false))
        assertEquals(BackAction.CloseProfile, back(false, false, true, false))
        assertEquals(BackAction.Pop, back(false, false, false, false))
        // An empty stack on any tab other than Oggi leads back to Oggi; only on Oggi does back
        // exit the app.
        assertEquals(BackAction.GoToOggi, back(false, false, false, true))
        assertEquals(BackAction.Exit, back(false, false, false, true, DriverTab.Oggi))
    }

    @Test fun stacksArePerTab() {
        val nav = DriverNav()
        nav.push(DriverRoute.Reviews, DriverTab.Agenda)
        nav.push(DriverRoute.Ride(ride), DriverTab.Agenda)
        assertTrue(nav.stacks.getValue(DriverTab.Oggi).isEmpty())
        assertTrue(nav.pop(DriverTab.Agenda))
        assertEquals(listOf(DriverRoute.Reviews), nav.stacks.getValue(DriverTab.Agenda))
        assertFalse(nav.pop(DriverTab.Oggi))
    }

    @Test fun reselectingCurrentTabClearsItsStackOnly() {
        val nav = DriverNav()
        nav.push(DriverRoute.Reviews, DriverTab.Oggi)
        nav.push(DriverRoute.Reviews, DriverTab.Agenda)
        // Switching to a different tab keeps that tab's stack, while selecting the tab already
        // shown clears it.
        nav.select(DriverTab.Agenda)
        assertEquals(1, nav.stacks.getValue(DriverTab.Agenda).size)
        nav.select(DriverTab.Agenda)
        assertTrue(nav.stacks.getValue(DriverTab.Agenda).isEmpty())
        // showToday switches to Oggi but leaves Oggi's own stack untouched.
        nav.showToday()
        assertEquals(DriverTab.Oggi, nav.selected)
        assertEquals(1, nav.stacks.getValue(DriverTab.Oggi).size)
    }

    @Test fun openRideClosesOverlaysAndReplacesOggiStack() {
        val nav = DriverNav()
        nav.push(DriverRoute.Reviews, DriverTab.Oggi)
        nav.select(DriverTab.Messaggi)
        nav.openProfile()
        nav.contextRide = ride
        // openOffice builds its request from contextRide, which is set on the line before.
        nav.openOffice()
        assertEquals(OfficeRequest(ride), nav.officeFor)
        // Opening a ride replaces the Reviews entry on Oggi with a single Ride route that carries
        // the sheet, and it also closes the profile and the office request.
        nav.openRide(ride, RideSheet.Collect)
        assertEquals(DriverTab.Oggi, nav.selected)
        assertFalse(nav.showProfile)
        assertNull(nav.officeFor)
        assertEquals(listOf(DriverRoute.Ride(ride, RideSheet.Collect)), nav.stacks.getValue(DriverTab.Oggi))
    }

    @Test fun openRequestKeepsOnlyLatestAndIsTakenOnce() {
        DriverOpenRequests.offer(PendingRide("a", null, null))
        // The request slot keeps only the latest offer, so "a" is dropped.
        DriverOpenRequests.offer(PendingRide("b", null, null))
        assertEquals("b", DriverOpenRequests.take()?.serviceId)
        assertNull(DriverOpenRequests.take())
    }

    @Test fun consumeOpensRideOfRequestedDayWithSheet() = runBlocking {
        val nav = DriverNav()
        val asked = mutableListOf<String>()
        DriverOpenRequests.offer(PendingRide("s1", "2025-03-09", RideSheet.Late))
        // The ride is matched by id in the loaded list, not by position, which is why the decoy
        // "x" listed first is skipped.
        consumeOpenRequest(nav, now) { asked += it; listOf(ride.copy(id = "x"), ride) }
        assertEquals(listOf("2025-03-09"), asked)
        assertEquals(listOf(DriverRoute.Ride(ride, RideSheet.Late)), nav.stacks.getValue(DriverTab.Oggi))
        // With the request already consumed, the loader is not called at all.
        consumeOpenRequest(nav, now) { asked += it; emptyList() }
        assertEquals(1, asked.size) // consumata una volta sola
    }

    @Test fun consumeWithoutDayLoadsRomeTodayAndFallsBackToOggi() = runBlocking {
        val nav = DriverNav()
        nav.select(DriverTab.Agenda)
        val asked = mutableListOf<String>()
        // The id is not in the list, so no ride route is pushed; the app still lands on Oggi.
        DriverOpenRequests.offer(PendingRide("missing", null, null))
        consumeOpenRequest(nav, now) { asked += it; listOf(ride) }
        assertEquals(listOf("2025-03-11"), asked)
        assertEquals(DriverTab.Oggi, nav.selected)
        assertTrue(nav.stacks.getValue(DriverTab.Oggi).isEmpty())
    }

    @Test fun consumeLoadFailureGoesToOggiButCancellationPropagates() = runBlocking {
        val nav = DriverNav()
        nav.select(DriverTab.Messaggi)
        DriverOpenRequests.offer(PendingRide("s1", "2025-03-10", null))
        // An ordinary load error is swallowed and the app ends on Oggi.
        consumeOpenRequest(nav, now) { throw IllegalStateException("offline") }
        assertEquals(DriverTab.Oggi, nav.selected)
        DriverOpenRequests.offer(PendingRide("s1", "2025-03-10", null))
        // Cancellation must not be swallowed like other errors, so it has to reach the caller.
        val thrown = runCatching { consumeOpenRequest(nav, now) { throw CancellationException("stop") } }.exceptionOrNull()
        assertTrue(thrown is CancellationException)
    }
}
