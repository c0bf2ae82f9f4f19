/*
 * Chooses the root screen from the session's auth state: the driver shell when logged in, the
 * login screen when logged out. The intro screen sits on top until it calls onDone, then fades out
 * over 350 ms. Logging out also resets navigation and discards pending open requests.
 */
package it.selvitro.driver

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import it.selvitro.driver.data.AuthState
import it.selvitro.driver.data.DriverApi
import it.selvitro.driver.data.DriverSession
import it.selvitro.driver.shell.DriverNavViewModel
import it.selvitro.driver.shell.DriverOpenRequests
import it.selvitro.driver.shell.DriverShell
import it.selvitro.driver.ui.IntroScreen
import it.selvitro.driver.ui.LoginScreen

/**
 * Root dell'app a ruolo singolo (driver).
 * L'intro resta come fade-only.
 */
@Composable
fun DriverApp(session: DriverSession, api: DriverApi) {
    val state by session.state.collectAsStateWithLifecycle()
    // Azzerato al logout.
    val navVm: DriverNavViewModel = viewModel()
    // Runs on first composition and again on each state change, so an app that starts logged out
    // also gets the reset.
    LaunchedEffect(state) {
        if (state == AuthState.LoggedOut) {
            navVm.reset()
            // Scarta le richieste di apertura pendenti.
            DriverOpenRequests.clear()
        }
    }

    // Saved across recreation, so the intro does not play again after a configuration change.
    var introVisible by rememberSaveable { mutableStateOf(true) }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        when (state) {
            AuthState.LoggedIn -> DriverShell(session = session, api = api)
            AuthState.LoggedOut -> LoginScreen(session = session)
        }

        // Declared after the when inside the Box, so it draws above the shell or login screen, and
        // with no enter transition it is visible from the first frame.
        AnimatedVisibility(
            visible = introVisible,
            enter = EnterTransition.None,
            exit = fadeOut(animationSpec = tween(350)),
        ) {
            IntroScreen(onDone = { introVisible = false })
        }
    }
}
