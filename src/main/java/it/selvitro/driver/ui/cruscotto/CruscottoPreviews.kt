package it.selvitro.driver.ui.cruscotto

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import it.selvitro.core.model.RideCheckpoint
import it.selvitro.core.model.RideLive
import it.selvitro.core.model.RideLiveDone
import it.selvitro.core.model.RideLiveStep
import it.selvitro.core.model.ServiceCard
import it.selvitro.driver.data.DriverApi
import it.selvitro.driver.data.DriverSession
import it.selvitro.driver.logic.CheckpointLogic
import it.selvitro.driver.logic.CheckpointLogic.Phase
import it.selvitro.driver.push.AlarmExtras
import java.time.Instant

/**
 * Dati e preview del cruscotto: dati finti a contorno delle parti reali della schermata.
 */

internal val PreviewNow: Instant = Instant.parse("2026-10-09T16:18:00Z")

/**
 * The alarm's due instant and time match s1's default checkpoint and service time, so the alarm
 * and the list describe the same ride.
 */
internal val previewAlarm = AlarmExtras(
    serviceId = "s1", dueAtIso = "2026-10-09T16:30:00Z",
    dueDate = "2026-10-09", dueTime = "18:30",
    lineText = "Aeroporto di Napoli · Arrivi → Hotel Santa Caterina, Amalfi",
    pax = "3", clientName = "Sarah Whitfield",
    phase = Phase.Departure, direction = "", code = "BK-4821",
)

/** Un DriverApi per le preview, su una sessione finta. */
internal fun previewApi() = DriverApi(DriverSession(PreviewStore))

/** Tre corse del giorno: s1 in viaggio, con checkpoint e avanzamento; s2 e s3
 *  confermate, s3 con un saldo da incassare. */
internal fun previewRides(dueAt: String = "2026-10-09T16:30:00Z"): List<ServiceCard> {
    // The checkpoint shows as overdue through its own isOverdue flag, not because of its times.
    val s1 = ServiceCard(
        id = "s1", bookingCode = "BK-4821",
        serviceDate = "2026-10-09", serviceTime = "18:30",
        pickup = "Aeroporto di Napoli · Arrivi", dropoff = "Hotel Santa Caterina, Amalfi",
        paxAdults = 3, luggage = "3 valigie", meetAndGreet = true, airportFlight = "BA2604", airportMinutes = 15,
        tripKind = "bk", vehicleClass = "sedan", amount = 220.0,
        status = "confirmed", opsStatus = "on_the_way",
        driverName = "Sarah Whitfield", driverPhone = "+447700900123",
        acknowledged = false,
        durationMinutes = 60, city = "Pompei",
        checkpoint = RideCheckpoint("on_location", dueAt, "2026-10-09T16:40:00Z", isOverdue = true),
        completionTimeline = listOf(RideLiveDone("departure", "2026-10-09T15:58:00Z")),
        live = RideLive(steps = listOf(
            RideLiveStep("onboard", "2026-10-09T16:45:00Z"),
            RideLiveStep("dropoff", endedAt = "2026-10-09T17:40:00Z"))),
    )
    // Only s3 sets balanceDue; s1 and s2 carry just an amount.
    return listOf(
        s1,
        ServiceCard(id = "s2", serviceDate = "2026-10-09", serviceTime = "20:30",
            pickup = "Napoli Centrale", dropoff = "Positano",
            paxAdults = 2, vehicleClass = "sedan", amount = 150.0,
            status = "confirmed", acknowledged = false, tripKind = "bk"),
        ServiceCard(id = "s3", serviceDate = "2026-10-09", serviceTime = "22:30",
            pickup = "Porto di Amalfi", dropoff = "Ravello",
            paxAdults = 2, vehicleClass = "sedan", amount = 120.0, balanceDue = 90.0,
            status = "confirmed", acknowledged = false, tripKind = "bk"),
    )
}

// ── Preview ──────────────────────────────────────────────────────────────────

@Preview(name = "Giorno", widthDp = 412, heightDp = 892)
@Composable private fun TodayDayPreview() = TodayPreview(dark = false)

@Preview(name = "Notte", widthDp = 412, heightDp = 892)
@Composable private fun TodayNightPreview() = TodayPreview(dark = true)

@Preview(name = "Sola — 360×640", widthDp = 360, heightDp = 640, fontScale = 0.85f)
@Composable private fun TodaySmallDayPreview() = TodaySmallOverduePreview(dark = false)

@Composable
private fun TodayPreview(dark: Boolean) {
    // Now is fixed so each render comes out the same. getNow still reads the real clock.
    val now = PreviewNow
    val rides = previewRides()
    DrTheme(dark) {
        TodayScreen(
            alarm = previewAlarm, now = now, rides = rides, userName = "Luca",
            practiced = CheckpointLogic.DonePhases(setOf(Phase.Departure)),
            okPosition = true, alerting = false,
            onBegin = {}, onOpenServicePanel = {}, onTestAlert = {}, onSimulateOverdue = {},
            alertPhases = CheckpointLogic.DonePhases(emptySet()),
            mapFor = { placeholderMapPainter(Color(0xFF1F6FEB)) },
            getNow = { Instant.now() },
        )
    }
}

@Preview(name = "Tablet", widthDp = 1200, heightDp = 800)
@Composable private fun TodayTabletPreview() = TodayPreview(dark = true)

/** La notte su uno schermo piccolo, con la scadenza già passata. */
@Preview(name = "Sola — notte — piccola, da fare a botte", widthDp = 360, heightDp = 640, fontScale = 0.85f)
@Composable private fun TodaySmallNightPreview() = TodaySmallOverduePreview(dark = true)

@Composable
private fun TodaySmallOverduePreview(dark: Boolean) {
    // Here the checkpoint is due at 16:05, 13 minutes before PreviewNow (16:18), so the deadline
    // has already passed.
    val now = PreviewNow
    DrTheme(dark) {
        // Unlike the day preview, no phase is done and the position is not confirmed, so the
        // screen shows its most crowded state. The fontScale of 0.85 on 360×640 tests tight text.
        TodayScreen(
            alarm = previewAlarm, now = now,
            rides = previewRides(dueAt = "2026-10-09T16:05:00Z"),
            userName = "Luca Bianchi",
            practiced = CheckpointLogic.DonePhases(emptySet()),
            okPosition = false, alerting = false,
            onBegin = {}, onOpenServicePanel = {}, onTestAlert = {}, onSimulateOverdue = {},
            alertPhases = CheckpointLogic.DonePhases(emptySet()),
            mapFor = { placeholderMapPainter(Color(0xFFA43AD0)) },
            getNow = { Instant.now() },
        )
    }
}

@Preview(name = "Allarme a schermo intero — telefono", widthDp = 412, heightDp = 892)
@Composable private fun AlarmPhonePreview() {
    DrTheme(dark = true) {
        AlarmOverlay(
            alarm = previewAlarm,
            routePainter = placeholderMapPainter(Color(0xFF8A2BE2)),
            onBegin = {}, onTest = {},
        )
    }
}

@Preview(name = "Allarme a schermo intero — orizzontale", widthDp = 800, heightDp = 380)
@Composable private fun AlarmLandscapePreview() {
    DrTheme(dark = false) {
        AlarmOverlay(
            alarm = previewAlarm,
            routePainter = placeholderMapPainter(Color(0xFF1F6FEB)),
            onBegin = {}, onTest = {},
        )
    }
}

/** La schermata d'ufficio per il parcheggio, su uno schermo piccolo. */
@Preview(name = "In sala — piccolo", widthDp = 360, heightDp = 640)
@Composable private fun OfficePreview() {
    // onSeal answers at once with a fixed code, so the screen's result state shows without any
    // request.
    DrTheme(dark = true) {
        ParkingOfficeScreen(
            onSeal = { _, onResult -> onResult("2099042778") },
            onBack = {}, onLostCard = {},
        )
    }
}
