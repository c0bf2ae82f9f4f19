package it.selvitro.driver.ui.cruscotto

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import it.selvitro.core.model.RideCheckpoint
import it.selvitro.core.model.RideLive
import it.selvitro.core.model.RideLiveDone
import it.selvitro.core.model.RideLiveStep
import it.selvitro.core.model.ServiceCard
import it.selvitro.driver.data.DriverApi
import it.selvitro.driver.data.DriverSession
import it.selvitro.driver.logic.CheckpointLogic.Phase
import it.selvitro.driver.push.AlarmExtras
import it.selvitro.driver.push.AlarmScreen
import it.selvitro.driver.shell.DriverLiveStore
import it.selvitro.driver.shell.DriverNav
import java.time.Instant

/**
 * Dati e preview del cruscotto: dati finti a contorno delle parti reali della schermata.
 */

internal val PreviewNow: Instant = Instant.parse("2026-10-09T16:18:00Z")

/**
 * The alarm's pickup instant and time match s1's default checkpoint and service time, so the alarm
 * and the list describe the same ride.
 */
internal val previewAlarm = AlarmExtras(
    serviceId = "s1", pickupAt = "2026-10-09T16:30:00Z",
    date = "2026-10-09", slot = "18:30",
    route = "Aeroporto di Napoli · Arrivi → Hotel Santa Caterina, Amalfi",
    pax = "3", guest = "Sarah Whitfield",
    phase = Phase.Departure, balanceDue = "", ref = "BK-4821",
)

/** Un DriverApi per le preview, su una sessione finta. */
internal fun previewApi() = DriverApi(DriverSession(PreviewStore))

/** Tre corse del giorno: s1 in viaggio, con checkpoint e avanzamento; s2 e s3
 *  confermate, s3 con un saldo da incassare. */
internal fun previewRides(dueAt: String = "2026-10-09T16:30:00Z"): List<ServiceCard> {
    val s1 = ServiceCard(
        id = "s1", refCode = "BK-4821",
        date = "2026-10-09", slotTime = "18:30",
        fromLabel = "Aeroporto di Napoli · Arrivi", toLabel = "Hotel Santa Caterina, Amalfi",
        pax = 3, luggage = "3 valigie", flightNumber = "BA2604", flightDelayMinutes = 15,
        source = "bk",
        status = "confirmed", corsaStatus = "on_the_way",
        guestName = "Sarah Whitfield", guestPhone = "+447700900123",
        stopMinutes = 60, stopName = "Pompei",
        checkpoint = RideCheckpoint("on_location", dueAt, "2026-10-09T16:40:00Z"),
        checkpointDone = listOf(RideLiveDone("departure", "2026-10-09T15:58:00Z")),
        live = RideLive(steps = listOf(
            RideLiveStep("onboard", doneAt = "2026-10-09T16:45:00Z"),
            RideLiveStep("dropoff", doneAt = "2026-10-09T17:40:00Z"))),
    )
    // Only s3 has a balance to collect.
    return listOf(
        s1,
        ServiceCard(id = "s2", date = "2026-10-09", slotTime = "20:30",
            fromLabel = "Napoli Centrale", toLabel = "Positano",
            pax = 2,
            status = "confirmed", source = "bk"),
        ServiceCard(id = "s3", date = "2026-10-09", slotTime = "22:30",
            fromLabel = "Porto di Amalfi", toLabel = "Ravello",
            pax = 2, balanceAmount = 90.0,
            status = "confirmed", source = "bk"),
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
    // Now is fixed so each render comes out the same.
    val now = PreviewNow
    val store = DriverLiveStore().apply { rides = previewRides() }
    store.markConfirmed("s1", Phase.Departure)
    DrTheme(dark) {
        CurrentRideScreen(
            store = store, api = previewApi(), nav = DriverNav(),
            driverName = "Luca", now = now,
            onNavigate = {}, banner = {},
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
    val store = DriverLiveStore().apply { rides = previewRides(dueAt = "2026-10-09T16:05:00Z") }
    DrTheme(dark) {
        // Unlike the day preview, no phase is confirmed, so the screen shows its most crowded
        // state. The fontScale of 0.85 on 360×640 tests tight text.
        CurrentRideScreen(
            store = store, api = previewApi(), nav = DriverNav(),
            driverName = "Luca Bianchi", now = now,
            onNavigate = {}, banner = {},
        )
    }
}

@Preview(name = "Allarme a schermo intero — telefono", widthDp = 412, heightDp = 892)
@Composable private fun AlarmPhonePreview() {
    DrTheme(dark = true) {
        AlarmScreen(
            alarm = previewAlarm,
            onAnswer = { null }, onOpen = {},
        )
    }
}

@Preview(name = "Allarme a schermo intero — orizzontale", widthDp = 800, heightDp = 380)
@Composable private fun AlarmLandscapePreview() {
    DrTheme(dark = false) {
        AlarmScreen(
            alarm = previewAlarm,
            onAnswer = { null }, onOpen = {},
        )
    }
}

/** Il foglio dell'ufficio per la corsa s1, su uno schermo piccolo. */
@Preview(name = "In sala — piccolo", widthDp = 360, heightDp = 640)
@Composable private fun OfficePreview() {
    DrTheme(dark = true) {
        OfficeSheet(
            card = previewRides().first(), driverName = "Luca",
            onClose = {},
        )
    }
}
