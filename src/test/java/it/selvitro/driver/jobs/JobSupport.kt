package it.selvitro.driver.jobs

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import android.os.Handler
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import it.selvitro.driver.MainActivity
import it.selvitro.stubs.AppHost
import java.time.Duration
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.TestDispatcher
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import org.robolectric.Shadows.shadowOf

/**
 * The compose rule of the job tests. Its effects run on the main thread, as on a device: with the
 * rule's default (unconfined) dispatcher an effect that comes back from `withContext(Dispatchers.IO)`
 * went on on the IO thread and recomposed there, which now and then broke a run.
 */
@OptIn(ExperimentalTestApi::class)
fun jobComposeRule(): ComposeTestRule = createEmptyComposeRule(MainThreadDispatcher())

/** Posts to the main looper from any other thread; on the main thread it runs at once. */
@OptIn(ExperimentalCoroutinesApi::class)
@Suppress("INVISIBLE_REFERENCE") // TestDispatcher's constructor is internal to kotlinx-coroutines-test
private class MainThreadDispatcher : TestDispatcher() {
    override val scheduler = TestCoroutineScheduler()
    private val unconfined = UnconfinedTestDispatcher(scheduler)
    private val main = Handler(Looper.getMainLooper())

    override fun isDispatchNeeded(context: CoroutineContext) = Looper.myLooper() != main.looper

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        if (isDispatchNeeded(context)) main.post(block) else unconfined.dispatch(context, block)
    }
}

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

/** Waits for a condition outside the screen (backend, notifications) while the main looper runs. */
fun ComposeTestRule.waitUntilSettled(timeoutMs: Long = 10_000, done: () -> Boolean) =
    waitUntil(timeoutMs) { waitForIdle(); done() }

/** Every text on the top-most screen. */
fun ComposeTestRule.screenTexts(): List<String> =
    AppHost.texts(onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().last())
