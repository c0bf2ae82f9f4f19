/*
 * Renders LoginBody twice with fixed values and no-op callbacks: idle with a partial phone and an
 * empty PIN, and failed with an error message.
 */
package it.selvitro.driver.ui

import androidx.compose.runtime.Composable

internal object ComposableSingletonsLoginScreenKt {
  internal val idleLoginPreview: @Composable () -> Unit = {
    LoginBody(
      phone = "+39 333",
      onPhone = { _ ->
      },
      pin = "",
      onPin = { _ ->
      },
      isLoading = false,
      errorMessage = null,
      onSubmit = {
      },
    )
  }

  /**
   * A non-null errorMessage with isLoading false shows the failed state.
   */
  internal val failedLoginPreview: @Composable () -> Unit = {
    LoginBody(
      phone = "+39 333 123 4567",
      onPhone = { _ ->
      },
      pin = "1234",
      onPin = { _ ->
      },
      isLoading = false,
      errorMessage = "Telefono o PIN errati.",
      onSubmit = {
      },
    )
  }
}
