package it.selvitro.driver.ui

/**
 * I testi del banner ETA, come stringhe di formato.
 *
 * @param arrival riga con l'arrivo stimato; un argomento
 * @param late riga "fuori orario"; tre argomenti
 * @param onTime riga "in orario"; due argomenti
 */
data class EtaBannerTexts(
    val arrival: String = "Arrivo stimato %1\$s",
    val late: String = "Pick-up %1\$s · +%2\$d′ (arrivo %3\$s)",
    val onTime: String = "Pick-up %1\$s · in orario (arrivo %2\$s)",
)
