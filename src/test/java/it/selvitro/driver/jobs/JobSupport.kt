package it.selvitro.driver.jobs

import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import it.selvitro.driver.MainActivity
import it.selvitro.stubs.AppHost
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Starts MainActivity as the launcher does and lets the intro's hold and fade run on the main looper. */
fun ComposeTestRule.launchApp(): ActivityScenario<MainActivity> =
    ActivityScenario.launch(MainActivity::class.java).also {
        waitForIdle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_500))
        waitForIdle()
    }

/** Logs in with the seeded driver's phone and PIN, as a user would, and waits for the shell. */
fun ComposeTestRule.logIn() {
    onNodeWithTag("driver-login-phone").performTextInput("333 000 1234")
    onNodeWithTag("driver-login-pin").performTextInput("2468")
    onNodeWithTag("driver-login-submit").performClick()
    waitUntil(10_000) { onAllNodesWithTag("driver-tab-oggi").fetchSemanticsNodes().isNotEmpty() }
}

/** Waits until the screen shows [text] somewhere. */
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 10_000) =
    waitUntil(timeoutMs) { screenTexts().any { text in it } }

/** Every text on the top-most screen. */
fun ComposeTestRule.screenTexts(): List<String> =
    AppHost.texts(onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().last())
