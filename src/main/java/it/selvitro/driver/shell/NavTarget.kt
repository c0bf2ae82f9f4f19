package it.selvitro.driver.shell

import it.selvitro.core.model.ServiceCard
import it.selvitro.driver.ui.NavStop
import it.selvitro.driver.ui.navigationButtonStop

// Indirizzo ed etichetta della tappa verso cui navigare; entrambi possono essere null.
data class NavTarget(val address: String?, val label: String?)

// Destinazione se il pulsante di navigazione punta al dropoff, altrimenti il punto di ritiro.
fun navTargetFor(s: ServiceCard): NavTarget =
    when (navigationButtonStop(s.corsaStatus)) {
        // Every other stop value, not only pickup, falls back to the pickup address and label.
        NavStop.DROPOFF -> NavTarget(s.dropoffAddress, s.toLabel)
        else            -> NavTarget(s.pickupAddress, s.fromLabel)
    }
