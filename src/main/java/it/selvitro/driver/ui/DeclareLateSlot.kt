package it.selvitro.driver.ui

import it.selvitro.core.model.ServiceCard
import it.selvitro.driver.data.DriverApi

/** Reports the driver as late on [card] by the given number of minutes. */
private fun declareLateSlot(
    api: DriverApi,
    card: ServiceCard,
): suspend (Int) -> Unit = { minutes ->
    api.declareLate(card.id, minutes)
}
