package it.selvitro.driver.ui

/** The kind of vehicle followed live. */
internal sealed interface LiveVehicleKind {
    /** A flight, by its number. */
    data class Flight(val number: String) : LiveVehicleKind

    /** A train, by its number and carrier. */
    data class Train(val number: String, val carrier: String) : LiveVehicleKind
}
