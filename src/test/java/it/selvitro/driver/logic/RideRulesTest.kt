/*
 * Unit tests for ride-level rules. They cover how an alarm push becomes a phase, answer buttons
 * and a presentation, how an answer's failure is classified, and how a pending ride is rebuilt
 * from push fields. They also cover the late-minutes input range, phone normalisation for call and
 * WhatsApp links, the office contact message, and the localized child-seat and stop labels. Each
 * rule is a pure function, so cases pass plain strings, exceptions or copies of one confirmed
 * ServiceCard and compare the result.
 */
package it.selvitro.driver.logic

import it.selvitro.core.model.RideLiveDone
import it.selvitro.core.model.ServiceCard
import it.selvitro.driver.data.DriverApiException
import it.selvitro.driver.logic.CheckpointLogic.Phase
import it.selvitro.driver.logic.DriverAlarm.AnswerOutcome
import it.selvitro.driver.logic.DriverAlarm.Button
import it.selvitro.driver.logic.DriverAlarm.Presentation
import it.selvitro.driver.shell.RideSheet
import java.io.IOException
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Regole di allarme, ritardo, contatti e flag della corsa. */
class RideRulesTest {
    private val now = Instant.parse("2025-03-10T10:00:00Z")
    /**
     * Confirmed baseline with no corsaStatus, phone, stop or ref code, copied and changed per
     * case.
     */
    private val base = ServiceCard(id = "s", status = "confirmed", pax = 1)

    // ---- DriverAlarm ----

    @Test fun phaseFromCategoryElsePhaseField() {
        // The category decides first: both on-site categories give OnLocation whatever the phase
        // field says, and the plain category always gives Departure.
        assertEquals(Phase.OnLocation, DriverAlarm.phaseOf(DriverAlarm.CATEGORY_CHECKPOINT_ONSITE, null))
        assertEquals(Phase.OnLocation, DriverAlarm.phaseOf(DriverAlarm.CATEGORY_ONSITE, "departure"))
        assertEquals(Phase.Departure, DriverAlarm.phaseOf(DriverAlarm.CATEGORY, "on_location"))
        // With no category, the phase field decides and defaults to Departure when absent; onboard
        // is not an alarm phase and gives null.
        assertEquals(Phase.Departure, DriverAlarm.phaseOf(null, null))
        assertEquals(Phase.OnLocation, DriverAlarm.phaseOf(null, "on_location"))
        assertNull(DriverAlarm.phaseOf(null, "onboard"))
        // An unrecognised category gives null even when the phase field is valid.
        assertNull(DriverAlarm.phaseOf("OTHER", "departure"))
    }

    @Test fun buttonsAnswerThePhaseThenOpenLate() {
        // Each alarm phase offers an answer with its own wire status, followed by a button that
        // opens the Late sheet.
        assertEquals(listOf(Button.Answer("on_the_way"), Button.Open(RideSheet.Late)), DriverAlarm.buttonsFor(Phase.Departure))
        assertEquals(listOf(Button.Answer("on_location"), Button.Open(RideSheet.Late)), DriverAlarm.buttonsFor(Phase.OnLocation))
        // Later phases and a null phase get no buttons.
        assertTrue(DriverAlarm.buttonsFor(Phase.Onboard).isEmpty())
        assertTrue(DriverAlarm.buttonsFor(null).isEmpty())
    }

    @Test fun presentationFullScreenOnlyForLoudDeparture() {
        // Full screen is reserved for a loud departure alarm. isSilent accepts "1" and "true" but
        // not "yes", and without a phase the presentation is Plain.
        assertEquals(Presentation.FullScreen, DriverAlarm.presentationFor(Phase.Departure, DriverAlarm.isSilent(null)))
        assertEquals(Presentation.QuietWithButtons, DriverAlarm.presentationFor(Phase.Departure, DriverAlarm.isSilent("1")))
        assertEquals(Presentation.QuietWithButtons, DriverAlarm.presentationFor(Phase.OnLocation, DriverAlarm.isSilent("true")))
        assertEquals(Presentation.Plain, DriverAlarm.presentationFor(null, false))
        assertFalse(DriverAlarm.isSilent("yes"))
    }

    @Test fun capabilitiesNeedNotificationsAndAlarmChannel() {
        // Both notifications and the alarm channel must be enabled before any capability is
        // advertised, and the two come in this fixed order.
        assertEquals(listOf("alarm_v1", "checkpoints_v1"), DriverAlarm.capabilitiesFor(true, true))
        assertTrue(DriverAlarm.capabilitiesFor(true, false).isEmpty())
        assertTrue(DriverAlarm.capabilitiesFor(false, true).isEmpty())
    }

    @Test fun answerStatusOnlyForThePhaseButton() {
        // An answer is accepted only when it equals the phase's own status; any other or missing
        // answer gives null.
        assertEquals("on_the_way", DriverAlarm.answerStatus("on_the_way", Phase.Departure))
        assertNull(DriverAlarm.answerStatus("on_location", Phase.Departure))
        assertNull(DriverAlarm.answerStatus(null, Phase.OnLocation))
        // sheetFrom matches the exact sheet name, so lowercase "late" is not recognised.
        assertEquals(RideSheet.NoShow, DriverAlarm.sheetFrom("NoShow"))
        assertNull(DriverAlarm.sheetFrom("late"))
    }

    @Test fun answerOutcomeRefusedOnlyFor403_409_422() {
        // No error means Sent. Server errors with response code 403, 409 or 422 become Refused and
        // carry the server's message. A 500, an unauthorized error or an IOException become
        // Failed.
        assertEquals(AnswerOutcome.Sent, DriverAlarm.answerOutcome(null))
        assertEquals(AnswerOutcome.Refused("chiusa"), DriverAlarm.answerOutcome(DriverApiException.Server("chiusa", responseCode = 409)))
        assertEquals(AnswerOutcome.Refused("x"), DriverAlarm.answerOutcome(DriverApiException.Server("x", responseCode = 403)))
        assertEquals(AnswerOutcome.Refused("y"), DriverAlarm.answerOutcome(DriverApiException.Server("y", responseCode = 422)))
        assertEquals(AnswerOutcome.Failed, DriverAlarm.answerOutcome(DriverApiException.Server("z", httpStatus = 500, responseCode = 500)))
        assertEquals(AnswerOutcome.Failed, DriverAlarm.answerOutcome(DriverApiException.Unauthorized()))
        assertEquals(AnswerOutcome.Failed, DriverAlarm.answerOutcome(IOException()))
    }

    @Test fun pendingRideDayFromPickupRomeElseWellFormedDate() {
        // A blank service id gives no pending ride.
        assertNull(DriverAlarm.pendingFrom(" ", null, "2025-03-10", null))
        assertEquals(
            DriverAlarm.PendingRide("s", "2025-03-11", RideSheet.Late),
            DriverAlarm.pendingFrom("s", "2025-03-10T23:30:00Z", "2025-03-10", RideSheet.Late),
        )
        // An unparsable pickup falls back to the date field, but a date that is not zero-padded is
        // not well formed and leaves day null.
        assertEquals("2025-03-09", DriverAlarm.pendingFrom("s", "boh", "2025-03-09", null)?.day)
        assertNull(DriverAlarm.pendingFrom("s", null, "2025-3-9", null)!!.day)
    }

    @Test fun notificationIdStablePerServiceInFixedRange() {
        val id = DriverAlarm.notificationId("abc")
        // The id depends only on the service id, so repeated pushes for one ride reuse one
        // notification.
        assertEquals(id, DriverAlarm.notificationId("abc"))
        // The high 16 bits are always this fixed value, so only the low 16 bits vary per service.
        assertEquals(0x4A1A0000, id and 0xFFFF0000.toInt())
        // The full-screen prompt is needed only from 34 upward and only while the second argument
        // is false.
        assertTrue(DriverAlarm.needsFullScreenPrompt(34, false))
        assertFalse(DriverAlarm.needsFullScreenPrompt(33, false))
        assertFalse(DriverAlarm.needsFullScreenPrompt(34, true))
    }

    // ---- LateMinutes ----

    @Test fun lateMinutesParseWithin5To120() {
        // Input is trimmed and must be a plain integer from 5 to 120 inclusive; units or an empty
        // string give null.
        assertEquals(7, LateMinutes.parse(" 7 "))
        assertEquals(5, LateMinutes.parse("5"))
        assertEquals(120, LateMinutes.parse("120"))
        assertNull(LateMinutes.parse("4"))
        assertNull(LateMinutes.parse("121"))
        assertNull(LateMinutes.parse("10m"))
        assertNull(LateMinutes.parse(""))
    }

    @Test fun customTextWinsOverChip() {
        // A blank custom field falls back to the chosen chip, but invalid custom text gives null
        // instead of the chip.
        assertEquals(10, LateMinutes.resolve(10, " "))
        assertEquals(25, LateMinutes.resolve(10, "25"))
        assertNull(LateMinutes.resolve(10, "x"))
    }

    @Test fun lateDeclarableBeforeOnSiteAndWhileOpen() {
        // Lateness can be declared only before arrival on site and while the booking is neither
        // cancelled nor a no-show.
        assertTrue(LateMinutes.canDeclare(base.copy(corsaStatus = "on_the_way")))
        assertFalse(LateMinutes.canDeclare(base.copy(corsaStatus = "on_location")))
        assertFalse(LateMinutes.canDeclare(base.copy(status = "cancelled")))
        assertFalse(LateMinutes.canDeclare(base.copy(status = "no_show")))
    }

    @Test fun latePillOnlyPositiveAndBeforeOnSite() {
        // The pill needs a positive value and a ride not yet on location.
        assertEquals(10, LateMinutes.pillMinutes(base.copy(driverLateMinutes = 10, corsaStatus = "on_the_way")))
        assertNull(LateMinutes.pillMinutes(base.copy(driverLateMinutes = 0)))
        assertNull(LateMinutes.pillMinutes(base.copy(driverLateMinutes = 10, corsaStatus = "on_location")))
    }

    // ---- RideContact ----

    @Test fun telUrlNormalizesItalianNumbers() {
        fun tel(p: String?) = RideContact.telUrl(base.copy(guestPhone = p))
        // "+39" is kept, "0039" becomes "+39", and a number starting with 3 is a mobile that gets
        // "+39" prepended.
        assertEquals("tel:+393331234567", tel("+39 333-123 4567"))
        assertEquals("tel:+393331234567", tel("0039 333 1234567"))
        assertEquals("tel:+393331234567", tel("333 123 4567"))
        // A number starting with 0 is kept without a country prefix, and a short foreign number or
        // a missing one gives null.
        assertEquals("tel:061234567", tel("06 1234567"))
        assertNull(tel("+12345"))
        assertNull(tel(null))
    }

    @Test fun whatsAppUrlDigitsOnlyAndPercentSpaces() {
        // The wa.me link uses digits only, with no plus sign. The text is percent-encoded with %20
        // for spaces and escapes for the apostrophe, comma and question mark.
        assertEquals(
            "https://wa.me/393331234567?text=Arrivo%20tra%205%27%2C%20ok%3F",
            RideContact.whatsAppUrl(base.copy(guestPhone = "333 123 4567"), "Arrivo tra 5', ok?"),
        )
        // Too few digits gives no link, and a blank phone shows the supplied fallback text.
        assertNull(RideContact.whatsAppUrl(base.copy(guestPhone = "12"), "x"))
        assertEquals("n/d", RideContact.phoneLine(base.copy(guestPhone = "  "), "n/d"))
    }

    @Test fun closedKindNoShowThenDropoffTimeElsePlain() {
        val dropped = base.copy(corsaStatus = "pax_dropoff", checkpointDone = listOf(
            RideLiveDone("onboard", "2025-07-01T09:00:00Z"), RideLiveDone("dropoff", "2025-07-01T10:15:00Z"),
        ))
        // The dropoff time is shown in Rome local time: 10:15 UTC becomes 12:15 because Rome is
        // two hours ahead in summer.
        assertEquals(RideContact.Closed.At("12:15"), RideContact.closedKind(dropped))
        // A no-show outranks the dropoff time, a completed ride without one is Plain, and an open
        // ride gives null.
        assertEquals(RideContact.Closed.NoShow, RideContact.closedKind(dropped.copy(status = "no_show")))
        assertEquals(RideContact.Closed.Plain, RideContact.closedKind(base.copy(status = "completed")))
        assertNull(RideContact.closedKind(base.copy(corsaStatus = "pax_onboard")))
    }

    // ---- OfficeContact ----

    @Test fun officeMessageNamesRideByRefElseRoute() {
        val ride = base.copy(refCode = "BK-7", fromLabel = "FCO", toLabel = "Roma", slotTime = "14:30")
        // With a ref code the label is the code plus the slot; without one it is the route plus
        // the slot, and an empty ride gives an empty string.
        assertEquals("BK-7 · 14:30", OfficeContact.rideRef(ride))
        assertEquals("FCO → Roma · 14:30", OfficeContact.rideRef(ride.copy(refCode = "")))
        assertEquals("", OfficeContact.rideRef(base))
        // A null ride leaves the ride part out of the office message.
        assertEquals("Ciao Office, sono Mario (autista Northwind).", OfficeContact.message("Mario", null))
    }

    @Test fun officeWhatsAppEncodesSpacesAsPercent20() {
        val uri = OfficeContact.whatsAppUri("Mario", base.copy(refCode = "A+B"))
        assertTrue(uri.startsWith("https://wa.me/393000000000?text=Ciao%20Office%2C%20sono%20Mario"))
        // A plus sign in the ref code is encoded as %2B, so it does not turn into a space.
        assertTrue(uri.endsWith("corsa%20A%2BB."))
    }

    // ---- DriverRideFlags ----

    @Test fun rideFlagLabelsByLanguageFallbackItalian() {
        // Only the primary language subtag counts, so "en-GB" gives English, and an empty tag
        // falls back to Italian.
        assertEquals("Child seat", DriverRideFlags.labels("en-GB").childSeat)
        assertEquals("Zwischenstopp", DriverRideFlags.labels("de").stop)
        assertEquals("Seggiolino richiesto", DriverRideFlags.labels("").childSeatRequested)
        assertFalse(DriverRideFlags.hasChildSeat(base))
        assertTrue(DriverRideFlags.hasChildSeat(base.copy(childSeat = true)))
    }

    @Test fun stopDurationFormats() {
        // Parts are joined with non-breaking spaces: 80 minutes becomes 1 h 20 min, an exact hour
        // drops the minutes, and zero gives null.
        assertEquals("15\u00A0min", DriverRideFlags.duration(15))
        assertEquals("1\u00A0h", DriverRideFlags.duration(60))
        assertEquals("1\u00A0h\u00A020\u00A0min", DriverRideFlags.duration(80))
        assertNull(DriverRideFlags.duration(0))
    }

    @Test fun stopSummaryAndPillCutLongPlace() {
        // The stop name is trimmed, and the duration is appended only when present.
        val s = base.copy(stopName = " Farmacia ", stopMinutes = 15)
        assertEquals("Farmacia · 15\u00A0min", DriverRideFlags.stopSummary(s))
        assertEquals("Farmacia", DriverRideFlags.stopSummary(s.copy(stopMinutes = null)))
        // A blank name with no minutes counts as no stop.
        assertFalse(DriverRideFlags.hasStop(s.copy(stopName = "  ", stopMinutes = null)))
        val long = "Stazione Centrale di Milano"
        // In the pill, the 27-character place name is cut to 23 characters plus an ellipsis, and
        // the label follows the requested language.
        assertEquals("Stop Stazione Centrale di Mi… · 15\u00A0min", DriverRideFlags.stopPill(s.copy(stopName = long), "en"))
    }
}
