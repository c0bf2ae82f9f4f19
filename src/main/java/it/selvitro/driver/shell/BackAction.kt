package it.selvitro.driver.shell

/**
 * Conseguenza del pulsante Indietro.
 */
enum class BackAction {
    /** Navigatore aperto: chiudiamo la mappa. */
    CloseNavigator,

    /** Sheet modale sopra lo shell aperto: lo chiudiamo. */
    CloseShellSheet,

    /** Sheet del Profilo aperto: lo chiudiamo. */
    CloseProfile,

    /** Pop normale dello stack di navigazione. */
    Pop,

    /** Saliamo a Oggi, non usciamo dall'app. */
    GoToOggi,

    /** Uscita dall'app. */
    Exit,
}
