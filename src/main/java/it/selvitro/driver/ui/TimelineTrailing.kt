package it.selvitro.driver.ui

/** What the right-hand cell of a timeline row shows. */
private enum class TimelineTrailing { Phase, Balance, Transport, None }
