/*
 * Runs the session jobs end to end against the stub backend that AppHost starts before every test:
 * intro, PIN login, push token registration, position sharing, logout, back navigation and the
 * update banner. Before each test, newProcess nulls AppGraph's appSession field by reflection, so
 * the graph is built again on this test's Application while the stored session stays. Tests that
 * restart the app close the scenario, call newProcess and launch again. Scenarios from launch or
 * launchSeeingIntro are collected for tearDown, and the ComposeTestRule helpers poll tagged nodes
 * for up to ten seconds.
 */
package it.selvitro.driver.jobs

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import it.selvitro.driver.AppGraph
import it.selvitro.driver.MainActivity
import it.selvitro.driver.location.LocationPushService
import it.selvitro.stubs.AppHost
import it.selvitro.stubs.BackendServer
import it.selvitro.stubs.ShadowFirebaseMessaging
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 1, 2+18, 3+19, 20, 21: start, log in, push token, position, log out, back, update banner. */
@RunWith(RobolectricTestRunner::class)
class SessionJobsTest {
    /**
     * Built by jobComposeRule, so coroutine work started by the screens resumes on the main looper
     * these tests drain.
     */
    @get:Rule
    val rule = jobComposeRule()

    private lateinit var backend: BackendServer
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun setUp() {
        backend = AppHost.start()
        // Clears the graph before any launch, so the first launch of each test builds it afresh.
        newProcess()
    }

    // Every screen a test opened goes at its end: one left running would keep ticking under the next tests.
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()
    @After fun tearDown() = scenarios.forEach { it.close() }
    private fun launch() = rule.launchApp().also { scenarios += it }

    /** Starts the app with the clock held until the intro shows, then lets it run until the intro has gone. */
    private fun launchSeeingIntro(): ActivityScenario<MainActivity> {
        // Holding the main clock keeps the intro's timed hold and fade from running, so the intro
        // node is still there when the next wait looks for it.
        rule.mainClock.autoAdvance = false
        val main = ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }
        rule.waitFor("driver-intro")
        // Releasing the clock lets the intro finish. The helper returns only once the intro node
        // has left the tree.
        rule.mainClock.autoAdvance = true
        rule.waitGone("driver-intro")
        return main
    }

    /**
     * Presence check that never throws, usable inside waitUntil and in negative assertions.
     */
    private fun ComposeTestRule.has(tag: String) = onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()
    private fun ComposeTestRule.waitFor(tag: String) = waitUntil(10_000) { has(tag) }
    private fun ComposeTestRule.waitGone(tag: String) = waitUntil(10_000) { !has(tag) }
    /**
     * Polls for a node that carries both the tag and the selected state.
     */
    private fun ComposeTestRule.waitSelected(tag: String) =
        waitUntil(10_000) { onAllNodes(hasTestTag(tag) and isSelected()).fetchSemanticsNodes().isNotEmpty() }
    private fun back(main: ActivityScenario<MainActivity>) {
        // Goes through the back dispatcher as the system back key would, so registered callbacks
        // receive it first; waitForIdle then lets the resulting recomposition settle.
        main.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    /** A new process: AppGraph is built again (on this test's Application), the stored session stays. */
    private fun newProcess() =
        AppGraph::class.java.getDeclaredField("appSession").apply { isAccessible = true }.set(AppGraph, null)

    @Test
    fun job1_introThenLogin_storedSessionRestoresShell() {
        val main = launchSeeingIntro()
        // The activity must request portrait orientation.
        main.onActivity { assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, it.requestedOrientation) }
        assertTrue(rule.has("driver-login-phone"))
        rule.logIn()
        // Closing, clearing the graph and launching again stand for a cold restart. The shell
        // showing without the login form shows that the session came back from storage.
        main.close()
        newProcess()
        launchSeeingIntro()
        rule.waitForText("Sarah Whitfield")
        assertTrue(rule.has("driver-tab-oggi"))
        assertFalse(rule.has("driver-login-phone"))
    }

    @Test
    fun job2_job18_logInWithPinRules_thenPushTokenRegistered() {
        launch()
        rule.onNodeWithTag("driver-login-phone").performTextInput("333 000 1234")
        // Three digits keep submit disabled. Appending 7 to 135 makes the four-digit 1357, which
        // enables submit and which the backend refuses.
        rule.onNodeWithTag("driver-login-pin").performTextInput("135")
        rule.onNodeWithTag("driver-login-submit").assertIsNotEnabled()
        rule.onNodeWithTag("driver-login-pin").performTextInput("7")
        rule.onNodeWithTag("driver-login-submit").assertIsEnabled().performClick()
        rule.waitForText("Telefono o PIN errati.")
        // A refused login adds no token on the backend.
        assertTrue(backend.tokens.isEmpty())
        rule.onNodeWithTag("driver-login-pin").performTextReplacement("2468")
        rule.onNodeWithTag("driver-login-submit").performClick()
        rule.waitFor("driver-tab-oggi")
        rule.waitForText("Sarah Whitfield")
        // Exactly one token after the successful login.
        assertEquals(1, backend.tokens.size)
        // Job 18: the shell registers the push host's token with the alarm capabilities.
        rule.waitUntilSettled { backend.pushTokens.isNotEmpty() }
        // The push host's token must map to both capability strings, in this order.
        assertEquals(mapOf(ShadowFirebaseMessaging.token to listOf("alarm_v1", "checkpoints_v1")), backend.pushTokens)
    }

    @Test
    fun job19_job3_positionSharedWhileLoggedIn_logoutStopsItAndDropsToken() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val main = launch()
        // Empties the started-service queue, so the next read returns the service started by the
        // login.
        while (shadowOf(app).nextStartedService != null) Unit
        rule.logIn()
        val started = shadowOf(app).nextStartedService
        assertEquals(LocationPushService::class.java.name, started?.component?.className)
        // Robolectric only records startService, so the service is built from the recorded Intent
        // and given a start command here.
        Robolectric.buildService(LocationPushService::class.java, started).create().startCommand(0, 1)
        val manager = app.getSystemService(LocationManager::class.java)!!
        val t0 = System.currentTimeMillis()
        // Each fix is stamped t0 plus atS seconds of wall-clock time, plus the current elapsed
        // realtime. The main looper is then drained so the listener receives the fix.
        fun fix(lat: Double, lng: Double, atS: Long) {
            shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat; longitude = lng; time = t0 + atS * 1000
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            shadowOf(Looper.getMainLooper()).idle()
        }
        fix(40.6281, 14.4850, atS = 0)
        rule.waitUntilSettled { backend.positions.size == 1 }
        // The location host delivers a fix 21 s later by its clock; the service's own 20 s (wall clock) holds it back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        fix(40.6300, 14.5000, atS = 21)
        // The half-second pause gives a send that must not happen time to show up before the count
        // is checked.
        Thread.sleep(500)
        assertEquals(1, backend.positions.size)
        // A real 20-second sleep lets the service's wall-clock interval pass. The looper idle
        // advances the shadow clock as well, so the third fix must be stored as the second
        // position.
        Thread.sleep(20_000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        fix(40.6340, 14.6027, atS = 42)
        rule.waitUntilSettled { backend.positions.size == 2 }
        // Only the first and third fixes reach the backend, in this order.
        assertEquals(listOf(40.6281 to 14.4850, 40.6340 to 14.6027), backend.positions.map { it.lat to it.lng })

        // Job 3: Profilo -> Esci -> conferma -> login; the token goes from the backend, the service stops.
        rule.waitUntilSettled { backend.pushTokens.isNotEmpty() }
        // Empties the stopped-service queue, so the next read returns the stop caused by the
        // logout.
        while (shadowOf(app).nextStoppedService != null) Unit
        rule.onNodeWithTag("driver-avatar").performClick()
        rule.waitFor("driver-profile")
        rule.onNodeWithTag("driver-logout").performScrollTo().performClick()
        rule.waitFor("driver-logout-confirm")
        rule.onNodeWithTag("driver-logout-confirm").performClick()
        rule.waitFor("driver-login-phone")
        rule.waitUntilSettled { backend.pushTokens.isEmpty() }
        assertFalse(rule.has("driver-tab-oggi"))
        // Stopped by the logout itself: the activity is still in front.
        assertEquals(LocationPushService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
        main.onActivity { assertTrue(it.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) }
        // The session is gone from the store: the next start asks for the PIN again.
        main.close()
        newProcess()
        // After logout and a cold restart, the app opens on the login form, not the shell.
        launch()
        rule.waitFor("driver-login-phone")
        assertFalse(rule.has("driver-tab-oggi"))
    }

    @Test
    fun job20_backPopsPushedRide_thenAgendaToOggi_thenExits() {
        val main = launch()
        rule.logIn()
        rule.onNodeWithTag("driver-tab-agenda").performClick()
        rule.waitFor("driver-ride-row")
        rule.onAllNodesWithTag("driver-ride-row").onFirst().performClick()
        rule.waitFor("driver-ride-navigate")
        // The first back pops the ride pushed onto Agenda's stack and leaves Agenda selected. The
        // second back returns to Oggi, and the third, from Oggi, finishes the activity.
        back(main)
        rule.waitFor("driver-ride-row")
        assertFalse(rule.has("driver-ride-navigate"))
        rule.onNodeWithTag("driver-tab-agenda").assertIsSelected()
        back(main)
        rule.waitSelected("driver-tab-oggi")
        rule.waitFor("driver-avatar")
        back(main)
        main.onActivity { assertTrue(it.isFinishing) }
    }

    @Test
    fun job21_newerBackendVersion_showsBannerThatOpensApk() {
        // The backend advertises a version code and name. The banner shows the name, and its
        // button opens the APK URL built from baseUrl and that name.
        backend.versionCode = 20
        backend.versionName = "1.20"
        launch()
        rule.logIn()
        rule.waitFor("driver-update-banner")
        rule.waitForText("Aggiornamento disponibile")
        rule.waitForText("versione 1.20")
        rule.onNodeWithText("Aggiorna").performScrollTo().performClick()
        val open = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open?.action)
        assertEquals("${backend.baseUrl}/apk/selvitro-driver-1.20.apk", open?.dataString)
    }
}
