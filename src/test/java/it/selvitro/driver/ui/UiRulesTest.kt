/*
 * Tests the screens' pure rules. These cover when the login can be sent, a gate that releases a
 * navigation stop only after the app was left and then resumed, step advance by distance, and the
 * localized texts sent to the customer.
 */
package it.selvitro.driver.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Regole pure delle schermate: login, navigazione, messaggi al cliente. */
class UiRulesTest {

    @Test fun loginNeedsNineDigitsFourPinCharsAndNotLoading() {
        // "+39 333 1234" holds exactly nine digits, so the prefix counts toward the total.
        assertTrue(loginCanSubmit("+39 333 1234", "1234", isLoading = false))
        // This number has only seven digits.
        assertFalse(loginCanSubmit("333 1234 ", "1234", isLoading = false))
        assertFalse(loginCanSubmit("333 123 4567", "123", isLoading = false))
        assertFalse(loginCanSubmit("333 123 4567", "1234", isLoading = true))
    }

    @Test fun navGateReleasesStopOnlyAfterLeavingAndReturning() {
        val gate = PendingNavGate()
        // Leaving the app before arm has no effect, so the first return below gives null.
        gate.didLeaveApp() // nulla di armato: ignorato
        gate.arm(NavStop.PICKUP)
        // Coming back without having left releases nothing.
        assertNull(gate.didReturn())
        gate.didLeaveApp()
        assertEquals(NavStop.PICKUP, gate.didReturn())
        // A stop is released only once.
        assertNull(gate.didReturn())
    }

    @Test fun rearmingForgetsEarlierDeparture() {
        val gate = PendingNavGate()
        gate.arm(NavStop.PICKUP)
        gate.didLeaveApp()
        // Re-arming forgets the earlier leave, so only a fresh leave releases DROPOFF.
        gate.arm(NavStop.DROPOFF)
        assertNull(gate.didReturn())
        gate.didLeaveApp()
        assertEquals(NavStop.DROPOFF, gate.didReturn())
    }

    @Test fun stepAdvancesWithinRadiusButNotPastLast() {
        assertEquals(3, stepIndexAfterProgress(2, 30.0, 5))
        // The radius itself still counts as arrived, so the check is inclusive.
        assertEquals(3, stepIndexAfterProgress(2, STEP_ARRIVAL_RADIUS_METERS, 5))
        assertEquals(2, stepIndexAfterProgress(2, 50.0, 5))
        // Index 4 is the last of five steps, so the index stays there; with zero steps the index
        // stays 0.
        assertEquals(4, stepIndexAfterProgress(4, 0.0, 5))
        assertEquals(0, stepIndexAfterProgress(0, 0.0, 0))
    }

    @Test fun runningLateMessagePerLocaleWithFallbacks() {
        assertEquals(
            "Buongiorno! Sono Mario, il suo autista Nordride. Sono in ritardo di circa 10 minuti sul ritiro delle 14:30. " +
                "Mi scusi per l'attesa, arrivo il prima possibile.",
            runningLateMessage("it", "Mario", 10, "14:30"),
        )
        // "en-US" gets English. With an empty name and slot, the name clause and the slot clause
        // are both left out.
        assertEquals(
            "Hello! I'm your Nordride driver. I'm running about 5 minutes late. Sorry for the wait, I'll be there as soon as possible.",
            runningLateMessage("en-US", "", 5, ""),
        )
    }

    @Test fun onMyWayMessageWithSlotAndLinkElseBare() {
        assertEquals(
            "Guten Tag! Ich bin Anna, Ihr SelviTro-Fahrer. Ich bin auf dem Weg zum Treffpunkt (Abholung um 14:30)." +
                " Hier können Sie mich live verfolgen: https://t.example/1",
            onMyWayMessage("de", "Anna", "14:30", "https://t.example/1"),
        )
        // An upper-case "IT" with no name, no slot and an empty link gets the short English text.
        assertEquals(
            "Hello! I'm your SelviTro driver. I'm on my way to the pickup point.",
            onMyWayMessage("IT", null, null, ""),
        )
    }
}
