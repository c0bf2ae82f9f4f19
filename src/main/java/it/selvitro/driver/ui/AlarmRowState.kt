package it.selvitro.driver.ui

/** Stato della riga dell'allarme. */
enum class AlarmRowState {
    /**
     * Ordinals follow declaration order, so reordering entries changes their ordinal values.
     */
    Active,
    FullScreenDenied,
    Off,
}
