package it.selvitro.driver.shell

// Indirizzo ed etichetta della tappa verso cui navigare; entrambi possono essere null.
data class NavTarget(val address: String?, val label: String?)
