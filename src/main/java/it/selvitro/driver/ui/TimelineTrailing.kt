package it.selvitro.driver.ui

/** What the right-hand cell of a timeline row shows. */
internal enum class TimelineTrailing { Phase, Balance, Transport, None }
