package it.selvitro.driver.ui

import androidx.compose.runtime.Composable

internal object ComposableSingletonsIntroScreenKt {
  /**
   * Empty onDone, so this renders the intro and never navigates.
   */
  internal val `lambda$-785727543`: @Composable () -> Unit = {
    IntroScreen(
      onDone = {
      },
    )
  }
}
