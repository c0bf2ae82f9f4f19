/*
 * Drives the app end to end under Robolectric against the stub backend that AppHost starts before
 * each test. Each test launches MainActivity or AlarmActivity the way a user or the system would,
 * taps tagged Compose nodes, and checks both the screen's texts and the backend's stored state.
 * Pushes are fed by building DriverMessagingService and calling onMessageReceived directly. The
 * tests then read the resulting notifications back from the shadow NotificationManager and replay
 * their pending intents. Every scenario a test opens goes through opened, so the After hook can
 * close it.
 */
package it.selvitro.driver.jobs

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import it.selvitro.driver.AppGraph
import it.selvitro.driver.MainActivity
import it.selvitro.driver.push.AlarmActivity
import it.selvitro.driver.push.DriverMessagingService
import it.selvitro.stubs.AppHost
import it.selvitro.stubs.BackendServer
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 9-12 and 15-17 of shared/JOBS.md, run from the app's own starts against the local backend. */
@RunWith(RobolectricTestRunner::class)
class OtherJobsTest {
    /**
     * Built by jobComposeRule, so effects resume on the main looper, which the tests drain with
     * shadowOf(...).idle and waitUntilSettled.
     */
    @get:Rule val rule = jobComposeRule()
    /**
     * Assigned afresh in start from AppHost.start. Because it is lateinit, reading it before the
     * Before hook throws.
     */
    private lateinit var backend: BackendServer
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Collects every scenario passed through opened, so stop closes them in the order they were
     * opened.
     */
    private val scenarios = mutableListOf<ActivityScenario<*>>()

    @Before fun start() {
        backend = AppHost.start()
        // Grants the notification and full-screen-intent permissions on the shadow application
        // before any test launches the app, so every test starts with both already held.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.USE_FULL_SCREEN_INTENT)
    }

    // Every screen a test opened goes at its end: one left running would keep ticking under the next tests.
    @After fun stop() = scenarios.forEach { it.close() }

    /**
     * Registers the scenario for closing in stop and returns it unchanged, so callers can keep
     * chaining on it.
     */
    private fun <A : Activity> opened(scenario: ActivityScenario<A>) = scenario.also { scenarios += it }
    /**
     * Launches through the intro, registers the scenario, then logs in. The returned scenario is
     * the running MainActivity, which a test may close itself before opening another.
     */
    private fun loggedIn() = opened(rule.launchApp()).also { rule.logIn() }
    private fun tap(tag: String) = rule.onNodeWithTag(tag).performClick()
    /**
     * Presence check that never throws: fetchSemanticsNodes gives an empty list for a missing tag,
     * so it works inside waitUntil loops and in negative assertions.
     */
    private fun shown(tag: String) = rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()
    /**
     * Reads only the notifications the shadow manager currently holds, so a cancelled one no
     * longer appears in later reads; the alarm test relies on this.
     */
    private fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * Kotlin's toString on a null title yields the text null instead of throwing, so a
     * notification without a title simply matches no lookup.
     */
    private val Notification.title get() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    /**
     * onActivity runs its block synchronously on the main thread, so done is already set when it
     * is returned.
     */
    private fun finishing(screen: ActivityScenario<AlarmActivity>): Boolean {
        var done = false
        screen.onActivity { done = it.isFinishing }
        return done
    }

    /** A push as the push host delivers it. */
    private fun push(data: Map<String, String>) {
        // Builds a fresh service for each push and calls its handler directly, with no real push
        // transport. The sender string only fills RemoteMessage's required destination.
        Robolectric.buildService(DriverMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("driver@push").setData(data).build())
        // Drains the main looper so that work the handler posted there has run before the caller
        // reads notifications or the screen.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Builds an alarm payload from the backend's current copy of the ride. The non-null assertions
     * make a ride lacking a date, start, slot or guest fail here. pickupAt is scheduledStart
     * turned from epoch milliseconds into an ISO-8601 instant string.
     */
    private fun alarm(id: String): Map<String, String> = backend.ride(id)!!.let { r ->
        mapOf(
            "kind" to "alarm", "phase" to "departure", "serviceId" to r.id, "date" to r.date!!,
            "pickupAt" to Instant.ofEpochMilli(r.scheduledStart!!).toString(), "slot" to r.slotTime!!,
            "route" to "${r.fromLabel} → ${r.toLabel}", "guest" to r.guestName!!, "pax" to r.pax.toString(),
        )
    }

    @Test fun agendaListsNextDaysAndOpensRideInAgendaStack() {
        loggedIn()
        tap("driver-tab-agenda")
        rule.waitForText("Mark Jensen")
        val texts = rule.screenTexts()
        val tomorrow = texts.indexOfFirst { it.startsWith("Domani ·") }
        val train = texts.indexOfFirst { it.startsWith("Elena Ferri") }
        // indexOfFirst gives -1 when nothing matches, so the range check fails both when the
        // header is missing and when it comes after the row. The whole text list is used as the
        // failure message.
        assertTrue(texts.toString(), tomorrow in 0 until train && train < texts.indexOfFirst { it.startsWith("Mark Jensen") })
        // Each row says its date and time and who drives it.
        val r = backend.ride("r-train")!!
        // For a yyyy-MM-dd string, substring(8) is the day and substring(5, 7) is the month, so
        // the expected row starts with day/month, then the slot time and the driver.
        assertTrue(texts.toString(), "${r.date!!.substring(8)}/${r.date!!.substring(5, 7)} ${r.slotTime} · da Marco" in texts)
        rule.onNodeWithText("Elena Ferri", substring = true).performClick()
        rule.waitUntil(10_000) { shown("driver-ride-back") }
        // A ride opened from Agenda keeps the Agenda tab selected instead of switching to Oggi.
        rule.onNodeWithTag("driver-tab-agenda").assertIsSelected()
        rule.waitForText("Napoli Centrale")
        // La corsa sta nello stack di Agenda: Oggi non la mostra, tornando ad Agenda c'è ancora.
        tap("driver-tab-oggi")
        rule.waitUntil(5_000) { !shown("driver-ride-back") }
        tap("driver-tab-agenda")
        rule.waitUntil(5_000) { shown("driver-ride-back") }
    }

    @Test fun messagesListSendAndClosedThread() {
        loggedIn()
        // Matches a state description of exactly 1 on the messages tab. The first wait confirms
        // one unread thread before the tab is opened.
        val badge = SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, "1")
        rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag("driver-tab-messaggi") and badge).fetchSemanticsNodes().isNotEmpty() }
        tap("driver-tab-messaggi")
        rule.waitForText("Sarah Whitfield")
        assertTrue(rule.screenTexts().contains("Nuovo"))
        tap("driver-chat-thread-r-flight")
        rule.waitForText("Il volo BA2604 è in ritardo di 35 minuti, aspetta agli arrivi.")
        rule.onNodeWithTag("driver-chat-field").performTextInput("Sono agli arrivi, cartello pronto.")
        tap("driver-chat-send")
        // Inviato: il campo si svuota e il messaggio torna dal backend nella conversazione.
        rule.waitUntil(10_000) {
            // Both conditions must hold in the same poll, so the wait ends only once the field is
            // cleared and the sent text is shown in the thread.
            rule.onNodeWithTag("driver-chat-field").fetchSemanticsNode().config[SemanticsProperties.EditableText].text.isEmpty() &&
                rule.screenTexts().contains("Sono agli arrivi, cartello pronto.")
        }
        // The last stored message of the thread must be the one just sent, marked as coming from
        // the driver.
        val sent = backend.messages("r-flight").last()
        assertEquals("Sono agli arrivi, cartello pronto.", sent.text)
        assertTrue(sent.fromDriver)
        tap("driver-chat-back")
        // Letta: la lista ricaricata toglie il badge.
        rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag("driver-tab-messaggi") and badge).fetchSemanticsNodes().isEmpty() }
        tap("driver-chat-thread-r-early")
        rule.waitForText("Grazie Marco!")
        // A closed thread shows its closed marker and offers no input field.
        assertTrue(shown("driver-chat-closed"))
        assertFalse(shown("driver-chat-field"))
    }

    @Test fun profileShowsDriverAndReviews() {
        loggedIn()
        rule.waitUntil(10_000) { shown("driver-current-ride") }
        tap("driver-avatar")
        rule.waitForText("Autista · Costiera Transfer")
        assertTrue(rule.screenTexts().contains("Marco Esposito"))
        // Riepilogo: media 4,0 su 3 recensioni del backend.
        rule.waitUntil(10_000) { rule.screenTexts().any { it.matches(Regex("4[.,]0")) } }
        assertTrue(rule.screenTexts().contains("3"))
        tap("driver-profile-reviews")
        rule.waitForText("Puntuale e gentilissimo.")
        assertTrue(rule.screenTexts().containsAll(listOf("Anna B.", "Grazie Anna!", "Tom K.")))
        // Scrolls the scrollable node inside the reviews list until the node tagged for the third
        // review exists, so its row is on screen before its text is awaited.
        rule.onNode(hasScrollAction() and hasAnyAncestor(hasTestTag("driver-reviews")))
            .performScrollToNode(hasTestTag("driver-review-rv3"))
        rule.waitForText("Non pubblica")
    }

    @Test fun officeWhatsAppCarriesContextRide() {
        loggedIn()
        rule.waitUntil(10_000) { shown("driver-current-ride") }
        tap("driver-office")
        val slot = backend.ride("r-flight")!!.slotTime
        rule.waitForText("Corsa: BK-4821 · $slot")
        // nextStartedActivity consumes each recorded start, so this loop empties the queue and the
        // next read returns only what the WhatsApp button starts.
        while (shadowOf(app).nextStartedActivity != null) Unit
        tap("office-whatsapp")
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        // The host must be wa.me, and the text query parameter must carry the ride reference
        // together with the backend's slot time.
        assertEquals("wa.me", started.data!!.host)
        assertEquals(
            "Ciao Office, sono Marco Esposito (autista Northwind). Ti scrivo per la corsa BK-4821 · $slot.",
            started.data!!.getQueryParameter("text"),
        )
    }

    @Test fun ridePushNotifiesReloadsAndOpensRide() {
        // The scenario is kept so it can be closed before the notification's intent relaunches
        // MainActivity.
        val main = loggedIn()
        rule.waitForText("Conferma partenza")
        // Il backend cambia la corsa (come farebbe l'ufficio); solo il push fa ricaricare Oggi.
        runBlocking { AppGraph.api.setStatus("r-flight", "on_the_way") }
        // The push carries the ride's own day: near midnight the "+50" ride falls on the next one.
        push(mapOf("serviceId" to "r-flight", "date" to backend.ride("r-flight")!!.date!!, "title" to "Volo BA2604 in ritardo", "body" to "35 minuti"))
        rule.waitForText("Sono sul posto")
        // single fails when zero or more than one notification has this title, so the push must
        // have posted exactly one.
        val n = notifications().single { it.title == "Volo BA2604 in ritardo" }
        assertEquals("bk_driver", n.channelId)
        // savedIntent is the Intent wrapped by the PendingIntent. Closing the first instance and
        // launching with this Intent replays a tap on the notification.
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        main.close()
        opened(ActivityScenario.launch<MainActivity>(open))
        // The relaunch lands on the ride detail, shown by its back button and then by the guest's
        // phone number.
        rule.waitUntil(10_000) { shown("driver-ride-back") }
        rule.waitForText("+44 7700 900123")
    }

    @Test fun alarmPushAnswerRemovesCardOrShowsRefusal() {
        loggedIn()
        push(alarm("r-flight"))
        val slot = backend.ride("r-flight")!!.slotTime
        // The title embeds the backend ride's slot time, so it is built after the push from the
        // same ride.
        val n = notifications().single { it.title == "Ora di partire · pick-up $slot" }
        assertEquals("bk_driver_alarm", n.channelId)
        assertEquals(AlarmActivity::class.java.name, shadowOf(n.fullScreenIntent).savedIntent.component!!.className)
        assertEquals("In viaggio", n.actions[0].title)
        // send fires the first action's PendingIntent, standing in for a tap on the notification
        // button. Idling the main looper then runs what it delivered before the wait starts.
        n.actions[0].actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        // Ends once the backend holds on_the_way and no notification title ends with the slot, so
        // the answered alarm is gone.
        rule.waitUntilSettled {
            backend.ride("r-flight")!!.corsaStatus == "on_the_way" && notifications().none { it.title.endsWith(slot!!) }
        }
        // Corsa già chiusa: il backend rifiuta (409) e l'avviso mostra il motivo.
        push(alarm("r-early"))
        // Answers an alarm for a ride the backend has already closed. Its status must stay
        // pax_dropoff, and a notification carrying the refusal text must appear.
        notifications().single { it.title == "Ora di partire · pick-up 07:30" }.actions[0].actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        rule.waitUntilSettled { notifications().any { it.title == "Questa corsa non è più attiva." } }
        assertEquals("pax_dropoff", backend.ride("r-early")!!.corsaStatus)
    }

    @Test fun alarmScreenShowsRideAndAnswerCloses() {
        // Closes the main screen right after login, so the alarm screen is the only one in front
        // and screenTexts reads it as the last root.
        loggedIn().close()
        push(alarm("r-flight"))
        val full = notifications().single().fullScreenIntent
        // Launches AlarmActivity with the Intent inside the notification's full-screen
        // PendingIntent, as the system would, and registers it for closing.
        val screen = opened(ActivityScenario.launch<AlarmActivity>(shadowOf(full).savedIntent))
        val r = backend.ride("r-flight")!!
        rule.waitForText("Sarah Whitfield · 3 pax")
        val texts = rule.screenTexts()
        assertTrue(texts.toString(), texts.containsAll(listOf(r.slotTime, "Aeroporto di Napoli · Arrivi → Hotel Santa Caterina, Amalfi")))
        // The countdown depends on the current clock, so only the shape of its text is checked.
        assertTrue(texts.toString(), texts.any { it.matches(Regex("Parti tra \\d+ minuti")) })
        tap("alarm-answer")
        // Answering must both move the backend status and finish the alarm activity. finishing is
        // polled again after each settle.
        rule.waitUntilSettled { backend.ride("r-flight")!!.corsaStatus == "on_the_way" && finishing(screen) }
    }
}
