package it.selvitro.driver.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsAgendaScreenKt {
  internal val partialNoticeItem: @Composable LazyItemScope.() -> Unit = {
    PartialNotice()
  }

  /**
   * Fixed sample days and a tomorrow key with no-op callbacks, so AgendaBody renders without live
   * state.
   */
  internal val agendaPreview: @Composable () -> Unit = {
    AgendaBody(
      days = previewDays(),
      tomorrowKey = "2026-10-10",
      driverName = "Paolo",
      onRetry = {
      },
      onOpen = { _ ->
      },
    )
  }
}
