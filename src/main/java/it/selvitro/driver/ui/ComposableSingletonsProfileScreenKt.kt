/*
 * Renders ProfileBody with fixed sample values and no-op callbacks, so the profile screen shows
 * without live state.
 */
package it.selvitro.driver.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import it.selvitro.driver.ui.cruscotto.DrColors
import it.selvitro.driver.ui.cruscotto.LocalDr

internal object ComposableSingletonsProfileScreenKt {
  /**
   * Reads DrColors from LocalDr so the Box behind ProfileBody is painted with the theme's bg
   * colour.
   */
  internal val profilePreview: @Composable () -> Unit = {
    val dr: DrColors = LocalDr.current
    Box(modifier = Modifier.background(color = dr.bg)) {
      // Sample values are an average of 4.7 over 3 reviews, with the alarm row Active.
      ProfileBody(
        name = "Dario",
        operatorName = "Special Driver",
        summary = ReviewSummary(
          average = 4.7,
          count = 3,
        ),
        alarmState = AlarmRowState.Active,
        onAlarms = {
        },
        onReviews = {
        },
        onLanguage = {
        },
        onLogout = {
        },
      )
    }
  }
}
