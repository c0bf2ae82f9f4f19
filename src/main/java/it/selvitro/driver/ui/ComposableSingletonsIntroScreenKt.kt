package it.selvitro.driver.ui

import androidx.compose.runtime.Composable

internal object ComposableSingletonsIntroScreenKt {
  /**
   * Empty onDone, so this renders the intro and never navigates.
   */
  internal val introPreview: @Composable () -> Unit = {
    IntroScreen(
      onDone = {
      },
    )
  }
}
