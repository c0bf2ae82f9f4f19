@file:JvmName("NavTargetKt")

package it.selvitro.driver.shell

import it.selvitro.core.model.ServiceCard
import it.selvitro.driver.ui.NavStop
import it.selvitro.driver.ui.navigationButtonStop

// Destinazione se il pulsante di navigazione punta al dropoff, altrimenti il punto di ritiro.
fun navTargetFor(s: ServiceCard): NavTarget =
    when (navigationButtonStop(s.corsaStatus)) {
        // Every other stop value, not only pickup, falls back to the pickup address and label.
        NavStop.DROPOFF -> NavTarget(s.dropoffAddress, s.toLabel)
        else            -> NavTarget(s.pickupAddress, s.fromLabel)
    }
