/*
 * The start under Robolectric (Android's host here), run by README's start command:
 *   mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.phone=... -Dstart.pin=...]
 * Launches MainActivity against the local backend replacement, prints what the screen shows and
 * saves a PNG of it in target/start/ (Robolectric's native graphics): the intro, then the login; with start.phone and start.pin
 * it then logs in as a user would and does the same for the shell. With -Dstart.alarm=true it
 * delivers an alarm push for the next ride and shows the AlarmActivity that the push opens.
 */
package it.selvitro.stubs

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import it.selvitro.driver.MainActivity
import it.selvitro.driver.push.AlarmActivity
import it.selvitro.driver.push.DriverMessagingService
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    init { AppHost.start() }

    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val main = ActivityScenario.launch(MainActivity::class.java)
        rule.waitForIdle()
        show("intro", main)
        // The intro's hold and fade run on the compose test clock.
        rule.mainClock.advanceTimeBy(1_500)
        rule.waitForIdle()
        show("start", main)
        val phone = System.getProperty("start.phone") ?: return
        rule.onNodeWithTag("driver-login-phone").performTextInput(phone)
        rule.onNodeWithTag("driver-login-pin").performTextInput(System.getProperty("start.pin").orEmpty())
        rule.onNodeWithTag("driver-login-submit").performClick()
        runCatching { rule.waitUntil(10_000) { rule.onAllNodesWithTag("driver-login-phone").fetchSemanticsNodes().isEmpty() } }
        // Oggi once the day is loaded: the current ride, the day done, no rides or the load error.
        val loaded = listOf("driver-current-ride", "driver-day-done", "driver-today-empty", "driver-today-error")
        runCatching { rule.waitUntil(10_000) { loaded.any { rule.onAllNodesWithTag(it).fetchSemanticsNodes().isNotEmpty() } } }
        show("shell", main)
        if (System.getProperty("start.alarm") == "true") alarm()
    }

    /** An alarm push for the next open ride, as the push host delivers it; then the screen it opens. */
    private fun alarm() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The driver allowed notifications and full-screen alarms (the system settings' part).
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.USE_FULL_SCREEN_INTENT)
        val ride = AppHost.backend.rides.first { it.status == "confirmed" }
        val data = mapOf(
            "kind" to "alarm", "phase" to "departure", "serviceId" to ride.id, "date" to ride.date.orEmpty(),
            "slot" to ride.slotTime.orEmpty(), "route" to "${ride.fromLabel} → ${ride.toLabel}",
            "guest" to ride.guestName.orEmpty(), "pax" to ride.pax.toString(),
        )
        Robolectric.buildService(DriverMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("driver@push").setData(data).build())
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(manager).allNotifications.last()
        println("notification: ${notification.extras.getCharSequence(Notification.EXTRA_TITLE)}")
        val intent = shadowOf(notification.fullScreenIntent ?: notification.contentIntent).savedIntent
        val alarm = ActivityScenario.launch<AlarmActivity>(intent)
        rule.waitForIdle()
        show("alarm", alarm)
    }

    private fun show(name: String, scenario: ActivityScenario<out Activity>) {
        val root = rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().last()
        println("== screen ($name) ==")
        AppHost.texts(root).forEach { println("  $it") }
        val file = File("target/start/$name.png").apply { parentFile.mkdirs() }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("screenshot: ${file.absolutePath}")
    }
}
