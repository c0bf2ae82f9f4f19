/*
 * Tests how AlarmExtras reads a push's data map and how its fields survive a round trip through an
 * Intent. The data-map checks cover a missing service id, the derived phase, and the collect and
 * silent flags. The Intent checks cover extras written by writeTo and an Intent built by hand.
 */
package it.selvitro.driver.push

import android.content.Intent
import it.selvitro.driver.logic.CheckpointLogic.Phase
import it.selvitro.driver.logic.DriverAlarm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** AlarmExtras: lettura del `data` del push e andata/ritorno negli extra di un Intent. */
@RunWith(RobolectricTestRunner::class)
class AlarmRulesTest {
    /**
     * The category is on-site while phase says departure, so the test can show which one wins; the
     * non-blank balanceDue and a silent value of "1" should both set their flags.
     */
    private val data = mapOf(
        "serviceId" to "s1", "pickupAt" to "2025-03-10T10:00:00Z", "date" to "2025-03-10",
        "slot" to "11:00", "route" to "FCO → Roma", "pax" to "3", "guest" to "Rossi",
        "category" to DriverAlarm.CATEGORY_ONSITE, "phase" to "departure",
        "balanceDue" to "40 €", "ref" to "BK-1", "silent" to "1",
    )

    @Test fun pushDataNeedsServiceIdAndDerivesPhaseCollectSilent() {
        // A service id that is only whitespace is treated the same as a missing one.
        assertNull(AlarmExtras.from(data + ("serviceId" to " ")))
        assertNull(AlarmExtras.from(data - "serviceId"))
        val x = AlarmExtras.from(data)!!
        assertEquals(Phase.OnLocation, x.phase) // la categoria vince sul campo phase
        assertTrue(x.collect)
        assertTrue(x.silent)
        assertEquals(DriverAlarm.buttonsFor(Phase.OnLocation), x.buttons)
        // With a blank balanceDue, no category and no slot, the phase defaults to Departure, both
        // flags are false and the slot becomes an empty string.
        val bare = AlarmExtras.from(mapOf("serviceId" to "s2", "balanceDue" to " "))!!
        assertEquals(Phase.Departure, bare.phase)
        assertFalse(bare.collect)
        assertFalse(bare.silent)
        assertEquals("", bare.slot)
    }

    @Test fun intentRoundTripKeepsEveryField() {
        // Setting collect to false, even though balanceDue is present, proves the Intent carries
        // the stored flag rather than deriving it again.
        val x = AlarmExtras.from(data)!!.copy(collect = false)
        assertEquals(x, AlarmExtras.from(x.writeTo(Intent())))
        val noPhase = x.copy(phase = null, pickupAt = null)
        assertEquals(noPhase, AlarmExtras.from(noPhase.writeTo(Intent())))
    }

    @Test fun intentWithoutServiceIdOrCollectFlag() {
        assertNull(AlarmExtras.from(Intent().putExtra("serviceId", "")))
        // An Intent with no collect extra but a balance due comes back with collect true and no
        // phase.
        val legacy = AlarmExtras.from(Intent().putExtra("serviceId", "s").putExtra("balanceDue", "10 €"))!!
        assertTrue(legacy.collect)
        assertNull(legacy.phase)
    }
}
