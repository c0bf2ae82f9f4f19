/*
 * Shows the driver brand centred on the screen background, holds it for a fixed time, then reports
 * completion through a callback. The timer lives in an effect keyed on Unit, so it starts once
 * when the screen enters composition and is cancelled if the screen leaves before the hold ends.
 */
package it.selvitro.driver.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.core.design.v2.NccTheme
import it.selvitro.driver.shell.DriverBrand
import kotlinx.coroutines.delay

/**
 * The brand reveal the driver sees as the app comes up: the brand is held on screen for
 * [DRIVER_INTRO_HOLD_MS], then [onDone] is called.
 */
@Composable
internal fun IntroScreen(onDone: () -> Unit) {
    // Through this state the one-shot timer calls the onDone from the latest recomposition rather
    // than the one captured when it started.
    val dismiss = rememberUpdatedState(onDone)
    LaunchedEffect(Unit) {
        delay(DRIVER_INTRO_HOLD_MS)
        dismiss.value()
    }

    StatusBarIcons(dark = false)
    Box(
        Modifier
            .fillMaxSize()
            .background(BkColor.screen)
            .testTag("driver-intro"),
        contentAlignment = Alignment.Center,
    ) {
        // Lifted 40 dp above centre.
        DriverBrand(hero = true, modifier = Modifier.offset(y = (-40).dp))
    }
}

/** How long the reveal holds before [IntroScreen] calls its `onDone`. */
const val DRIVER_INTRO_HOLD_MS: Long = 900

/**
 * Same layout without the timer or status bar call, so the preview stays static.
 */
@Preview(showBackground = true)
@Composable
private fun IntroScreenPreview() {
    NccTheme {
        Box(
            Modifier
                .fillMaxSize()
                .background(BkColor.screen),
            contentAlignment = Alignment.Center,
        ) {
            DriverBrand(hero = true, modifier = Modifier.offset(y = (-40).dp))
        }
    }
}
