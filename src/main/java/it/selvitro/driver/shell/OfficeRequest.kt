package it.selvitro.driver.shell

import it.selvitro.core.model.ServiceCard

// Richiesta verso l'ufficio, eventualmente riferita a una corsa.
data class OfficeRequest(val ride: ServiceCard?)
