package it.selvitro.driver.jobs

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.maps.model.LatLng
import it.selvitro.core.maps.computeRoute
import it.selvitro.core.maps.textSearchUriString
import it.selvitro.core.model.RideLivePills
import it.selvitro.driver.AppGraph
import it.selvitro.driver.MainActivity
import it.selvitro.driver.SelviTroTheme
import it.selvitro.driver.logic.CheckpointLogic
import it.selvitro.driver.ui.LiveVehicleKind
import it.selvitro.driver.ui.LiveVehicleMapScreen
import it.selvitro.stubs.AppHost
import it.selvitro.stubs.BackendServer
import it.selvitro.stubs.ShadowSeededGeocoder
import java.time.Instant
import kotlin.math.roundToInt
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 4-8, 13, 14: Oggi, the ride detail and its sheets, the navigator, the live flight. */
@RunWith(RobolectricTestRunner::class)
class RideJobsTest {
    @get:Rule
    val rule = jobComposeRule()
    private lateinit var backend: BackendServer
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val flight get() = backend.ride("r-flight")!!

    @Before
    fun start() {
        backend = AppHost.start()
    }

    @After
    fun stop() = scenarios.forEach { it.close() }

    private fun launch() = rule.launchApp().also { scenarios += it }
    private fun has(tag: String) = count(tag) > 0
    private fun count(tag: String) = rule.onAllNodesWithTag(tag).fetchSemanticsNodes().size

    /** Waits for the one node tagged [tag], then scrolls to it and taps it (a missing node times out
     *  instead of printing the whole tree, which with a map on screen takes minutes). */
    private fun tap(tag: String) {
        waitFor { count(tag) == 1 }
        rule.onAllNodesWithTag(tag)[0].performScrollTo().performClick()
    }
    private fun waitFor(what: () -> Boolean) = rule.waitUntilSettled(done = what)

    /** Logged in, r-flight opened from Oggi's current ride, first reading done. */
    private fun openFlight() {
        launch()
        rule.logIn()
        rule.waitForText("Dettagli corsa")
        rule.onNodeWithText("Dettagli corsa").performScrollTo().performClick()
        waitFor { has("driver-ride-step-0") }
    }

    /** Taps stepper step [i], waits for the backend to hold [status] and for the stepper to show the step done
     *  at the time the backend stamped: the screen has read the step back, so the next tap acts on it. */
    private fun step(i: Int, status: String) {
        tap("driver-ride-step-$i")
        waitFor { flight.corsaStatus == status }
        val at = RideLivePills.romeTime(flight.checkpointDone!!.first { it.phase == CheckpointLogic.Phase.entries[i].wire }.at)
        val label = listOf("In viaggio", "Sul posto", "A bordo", "A destinazione")[i] + " ✓"
        waitFor { rule.screenTexts().let { t -> label in t && t.getOrNull(t.indexOf(label) + 1) == at } }
    }

    @Test
    fun job4_todayPrimaryStep() {
        launch()
        rule.logIn()
        rule.waitForText("Sarah Whitfield")
        assertTrue(rule.screenTexts().contains("PROSSIMA CORSA"))
        rule.onNodeWithTag("driver-confirm-within", useUnmergedTree = true).assertTextContains("Conferma entro", substring = true)
        rule.onNodeWithTag("driver-primary-step").assertTextEquals("Conferma partenza").performClick()
        waitFor { flight.corsaStatus == "on_the_way" }
        // Next start: Oggi reads the backend again and offers the next step.
        scenarios.removeAt(0).close()
        launch()
        waitFor { rule.onAllNodes(hasTestTag("driver-primary-step") and hasText("Sono sul posto")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun job4_oggiCountdownRefreshAndQuickActions() {
        launch()
        rule.logIn()
        rule.waitForText("Sarah Whitfield")
        assertTrue(Regex("tra \\d+ min").matches(rule.screenTexts().first { it.startsWith("tra ") }))
        // A change made elsewhere shows once Oggi is pulled down.
        runBlocking { AppGraph.api.declareLate("r-flight", 20) }
        assertTrue(!rule.screenTexts().contains("Ritardo 20 min"))
        rule.onNodeWithTag("driver-today-scroll").performTouchInput { swipeDown() }
        waitFor { rule.screenTexts().contains("Ritardo 20 min") }
        // Call and WhatsApp open the guest's number, WhatsApp with the driver's intro.
        rule.onNodeWithContentDescription("Chiama").performScrollTo().performClick()
        assertEquals("tel:+447700900123", shadowOf(app).nextStartedActivity.dataString)
        rule.onNodeWithContentDescription("WhatsApp").performClick()
        assertEquals(
            "https://wa.me/447700900123?text=Buongiorno%21%20Sono%20Marco%20Esposito%2C%20il%20suo%20autista.",
            shadowOf(app).nextStartedActivity.dataString,
        )
        // The delay from the card reaches the backend; the card's late pill follows.
        rule.onNodeWithContentDescription("Sono in ritardo").performClick()
        rule.onNodeWithTag("driver-late-chip-10").performClick()
        rule.onNodeWithTag("driver-late-send").performClick()
        waitFor { flight.driverLateMinutes == 10 }
        waitFor { rule.screenTexts().contains("Ritardo 10 min") }
    }

    @Test
    fun job5_rideDetailShowsAndAdvances() {
        openFlight()
        val texts = rule.screenTexts()
        listOf(
            flight.slotTime!!, "Aeroporto di Napoli · Arrivi", "Hotel Santa Caterina, Amalfi", "Sarah Whitfield",
            "3 pax · 3 valigie", "Volo BA2604", "In ritardo di 35 min", "Saldo da incassare: € 90",
        ).forEach { assertTrue("$it in $texts", texts.any { t -> it in t }) }
        assertTrue(texts.contains("In viaggio"))
        // The next step, with the time the backend's checkpoint gives.
        val due = RideLivePills.romeTime(flight.checkpoint!!.dueAt)
        rule.onNodeWithTag("driver-ride-next-checkpoint").assertTextEquals("Prossimo passo: In viaggio · $due")
        // The stepper marks the step done with the time the backend stamped (step waits for it).
        step(0, "on_the_way")
    }

    @Test
    fun job6_declareDelay() {
        openFlight()
        tap("driver-ride-late")
        rule.onNodeWithTag("driver-late-minutes").performTextInput("3")
        rule.waitForText("Da 5 a 120 minuti.")
        rule.onNodeWithTag("driver-late-send").assertIsNotEnabled()
        rule.onNodeWithTag("driver-late-minutes").performTextReplacement("15")
        rule.onNodeWithTag("driver-late-send").performClick()
        waitFor { flight.driverLateMinutes == 15 }
        rule.waitForText("Ritardo inviato all'ufficio.")
        waitFor { has("driver-flag-late") }
        rule.onNodeWithTag("driver-flag-late").assert(hasAnyDescendant(hasText("Ritardo 15 min")))
    }

    @Test
    fun job7_noShowDeclaredToday_blockedOnAnotherDay() {
        // This morning's guest never came: the office reopened the ride, the driver is on site (today at any hour).
        backend.change("r-early") { it.copy(status = "confirmed", corsaStatus = "on_location", checkpointDone = it.checkpointDone!!.take(2)) }
        launch()
        rule.logIn()
        rule.waitForText("Chiara Russo")
        rule.onNodeWithText("Dettagli corsa").performScrollTo().performClick()
        tap("driver-ride-noshow")
        rule.onNodeWithTag("driver-noshow-confirm").performClick()
        waitFor { backend.ride("r-early")!!.status == "no_show" }
        // The sheet goes once the app has its answer; until then its scrim covers the tabs.
        waitFor { !has("driver-noshow-confirm") }
        // Another day's ride: the reason instead of the button, nothing sent.
        rule.onNodeWithTag("driver-tab-agenda").performClick()
        rule.waitForText("Elena Ferri")
        val before = backend.ride("r-train")
        rule.onNode(hasTestTag("driver-ride-row") and hasText("Elena Ferri", substring = true)).performClick()
        waitFor { has("driver-ride-noshow-blocked") }
        rule.onNodeWithTag("driver-ride-noshow-blocked").assertTextEquals("Il no-show si dichiara solo il giorno della corsa.")
        rule.onAllNodesWithTag("driver-ride-noshow").assertCountEquals(0)
        assertEquals(before, backend.ride("r-train"))
    }

    @Test
    fun job7_noShowFromOggi() {
        // As in job 7, this morning's ride is open again; from an agency no-show is not offered.
        backend.change("r-early") { it.copy(status = "confirmed", corsaStatus = "on_location", source = "agency") }
        launch()
        rule.logIn()
        rule.waitForText("Chiara Russo")
        rule.onAllNodesWithContentDescription("No-show").assertCountEquals(0)
        // A bk booking: the card offers it and it reaches the backend.
        backend.change("r-early") { it.copy(source = "bk") }
        rule.onNodeWithTag("driver-today-scroll").performTouchInput { swipeDown() }
        waitFor { rule.onAllNodesWithContentDescription("No-show").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("No-show").performScrollTo().performClick()
        rule.onNodeWithTag("driver-noshow-confirm").performClick()
        waitFor { backend.ride("r-early")!!.status == "no_show" }
    }

    @Test
    fun job8_closeAndCollect() {
        openFlight()
        step(0, "on_the_way")
        step(1, "on_location")
        step(2, "pax_onboard")
        tap("driver-ride-collect")
        rule.waitForText("€ 90")
        rule.onNodeWithText("Contanti").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("Pagato in contanti")
        rule.onNodeWithTag("driver-close-confirm").performClick()
        waitFor { backend.closing("r-flight") != null }
        val closing = backend.closing("r-flight")!!
        assertEquals(listOf("collected", "cash", "Pagato in contanti", 90.0), listOf(closing.outcome, closing.method, closing.note, closing.amount))
        waitFor { has("driver-ride-collected") }
        rule.onNodeWithTag("driver-ride-collected").assert(hasAnyDescendant(hasText("Incassato: € 90")))
        assertTrue(rule.screenTexts().contains("A destinazione ✓"))
        val closedAt = RideLivePills.romeTime(flight.checkpointDone!!.first { it.phase == "dropoff" }.at)
        rule.waitForText("Chiusa alle $closedAt")
        rule.onAllNodesWithTag("driver-ride-collect").assertCountEquals(0)
        rule.onAllNodesWithTag("driver-ride-navigate").assertCountEquals(0)
    }

    @Test
    fun job13_navigate() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val here = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 40.6340
            longitude = 14.6027
            time = System.currentTimeMillis()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(here)
        openFlight()
        val address = flight.pickupAddress!!
        // Not geocodable: a maps app (geo: only, no Google navigation) gets the text search.
        shadowOf(app).checkActivities(true)
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName("maps.app", "maps.app.Search"))
        shadowOf(app.packageManager).addIntentFilterForActivity(
            ComponentName("maps.app", "maps.app.Search"),
            IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("geo"); addCategory(Intent.CATEGORY_DEFAULT) },
        )
        tap("driver-ride-navigate")
        waitFor { shadowOf(app).peekNextStartedActivity()?.dataString == textSearchUriString(address) }
        assertTrue(!has("navigator-instruction"))
        // Geocodable: the in-app navigator shows the route the directions service computes.
        ShadowSeededGeocoder.seed(address, 40.8860, 14.2908)
        val route = runBlocking { computeRoute(LatLng(here.latitude, here.longitude), LatLng(40.8860, 14.2908), "k", app.packageName, null) }!!
        tap("driver-ride-navigate")
        waitFor { rule.screenTexts().contains(route.firstInstruction) }
        val km = (route.distanceMeters / 1000.0).roundToInt()
        val min = (route.durationSeconds / 60.0).roundToInt()
        assertTrue(rule.screenTexts().contains("$km km · $min min"))
    }

    @Test
    fun job14_liveFlight() {
        openFlight()
        // Lands 20' before pickup, 35' late (the backend's schedule).
        val lands = RideLivePills.romeTime(Instant.ofEpochMilli(flight.scheduledStart!!).plusSeconds(15 * 60).toString())
        waitFor { rule.screenTexts().contains("Atterra alle $lands") }
        rule.onNodeWithTag("driver-ride-transport").assertTextContains("In ritardo di 35 min", substring = true)
        tap("driver-ride-transport")
        rule.waitForText("Posizione stimata")
        assertTrue(rule.screenTexts().contains("Volo BA2604"))
        assertNull(rule.screenTexts().firstOrNull { "Posizione non" in it })
    }

    @Test
    fun job14_anotherFlightDoesNotKeepThePreviousPosition() {
        AppGraph.init(app)
        runBlocking { AppGraph.session.login("3330001234", "2468") }
        var kind by mutableStateOf<LiveVehicleKind>(LiveVehicleKind.Flight(flight.flightNumber!!))
        ActivityScenario.launch(ComponentActivity::class.java).use { screen ->
            screen.onActivity {
                it.setContent { SelviTroTheme { LiveVehicleMapScreen(kind, flight.date!!, AppGraph.api, onClose = {}) } }
            }
            rule.waitForText("Posizione stimata")
            // A flight the backend has no position for: its error, not the previous flight's position.
            kind = LiveVehicleKind.Flight("XX0000")
            rule.waitForText("Posizione non disponibile.")
            assertTrue(rule.screenTexts().contains("Volo XX0000"))
            assertTrue("Posizione stimata" !in rule.screenTexts())
        }
    }
}
