package it.selvitro.driver.ui.cruscotto

import it.selvitro.core.model.ServiceCard
import it.selvitro.driver.data.DriverApi

private suspend fun declareLateService(
    api: DriverApi,
    service: ServiceCard,
    minute: Int,
) {
    // minute is sent as given; no range check happens here.
    api.declareLate(service.id, minute)
}
