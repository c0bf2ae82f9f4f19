package it.selvitro.driver.ui

/** Testi del pin di arrivo. */
internal data class ArrivalPinTexts(
    val pickup: String,
    val arrival: String,
    val eta: String,
)
