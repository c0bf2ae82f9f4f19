package it.selvitro.driver.ui.cruscotto

import androidx.compose.runtime.Composable
import it.selvitro.core.model.ServiceCard
import it.selvitro.driver.ui.DriverRideRow
import it.selvitro.driver.ui.DriverRideRowStyle

/**
 * Riga di una corsa nel giorno dell'agenda: la riga [DriverRideRowStyle.Cruscotto], tutta
 * toccabile. [timeOnly] e [driverFirstName] sono quelli che l'agenda passa; la riga non li usa.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
fun DrDayRow(card: ServiceCard, timeOnly: Boolean, driverFirstName: String, onClick: () -> Unit) {
    DriverRideRow(card, DriverRideRowStyle.Cruscotto, onClick = onClick)
}
