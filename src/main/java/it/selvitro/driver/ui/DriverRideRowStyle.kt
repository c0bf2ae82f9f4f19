package it.selvitro.driver.ui

/** Stile della riga di una corsa. */
enum class DriverRideRowStyle {
    /**
     * Reordering or renaming entries changes their ordinal and name values.
     */
    Agenda,

    Timeline,

    Cruscotto,
}
