package it.selvitro.driver.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$AgendaScreenKt` {
  internal val `lambda$2017873574`: @Composable LazyItemScope.() -> Unit = {
    PartialNotice()
  }

  /**
   * Fixed sample days and a selected date with no-op callbacks, so AgendaBody renders without live
   * state.
   */
  internal val `lambda$1806581336`: @Composable () -> Unit = {
    AgendaBody(
      days = previewDays(),
      selectedDay = "2026-10-10",
      driverName = "Paolo",
      onToggle = {
      },
      onOpenRange = { _ ->
      },
    )
  }
}
