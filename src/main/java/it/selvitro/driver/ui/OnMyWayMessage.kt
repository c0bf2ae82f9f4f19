package it.selvitro.driver.ui

/** Per-locale "on my way" templates — see [ON_MY_WAY_TEMPLATES]. */
private class OnMyWayTemplate(
    val body: (driverName: String?, eta: String) -> String,
    val linkSentence: (url: String) -> String,
    val pickup: (time: String) -> String,
)

// Keyed by language code; the greeting names the driver when a name is given.
private val ON_MY_WAY_TEMPLATES: Map<String, OnMyWayTemplate> = mapOf(
    "en" to OnMyWayTemplate(
        { name, time ->
            val greeting = name?.let { "Hello! I'm $it, your SelviTro driver." }
                ?: "Hello! I'm your SelviTro driver."
            "$greeting I'm on my way to the pickup point$time."
        },
        { url -> " You can follow me live here: $url" },
        { time -> " (pickup $time)" },
    ),
    "it" to OnMyWayTemplate(
        { name, time ->
            val greeting = name?.let { "Buongiorno! Sono $it, il suo autista SelviTro." }
                ?: "Buongiorno! Sono il suo autista SelviTro."
            "$greeting Sto arrivando al punto di ritrovo$time."
        },
        { url -> " Può seguirmi in tempo reale qui: $url" },
        { time -> " (ritiro alle $time)" },
    ),
    "de" to OnMyWayTemplate(
        { name, time ->
            val greeting = name?.let { "Guten Tag! Ich bin $it, Ihr SelviTro-Fahrer." }
                ?: "Guten Tag! Ich bin Ihr SelviTro-Fahrer."
            "$greeting Ich bin auf dem Weg zum Treffpunkt$time."
        },
        { url -> " Hier können Sie mich live verfolgen: $url" },
        { time -> " (Abholung um $time)" },
    ),
    "fr" to OnMyWayTemplate(
        { name, time ->
            val greeting = name?.let { "Bonjour ! Je suis $it, votre chauffeur SelviTro." }
                ?: "Bonjour ! Je suis votre chauffeur SelviTro."
            "$greeting Je suis en route vers le point de rendez-vous$time."
        },
        { url -> " Suivez-moi en direct ici : $url" },
        { time -> " (prise en charge à $time)" },
    ),
    "es" to OnMyWayTemplate(
        { name, time ->
            val greeting = name?.let { "¡Hola! Soy $it, su conductor de SelviTro." }
                ?: "¡Hola! Soy su conductor de SelviTro."
            "$greeting Estoy en camino al punto de encuentro$time."
        },
        { url -> " Puede seguirme en vivo aquí: $url" },
        { time -> " (recogida a las $time)" },
    ),
)

/**
 * Builds the driver's "on my way" message in the given locale: the localized greeting (driver by
 * name when known, else unnamed), the pickup clause (omitted when the slot time is unknown), and,
 * when a tracking URL is given, the live-tracking link sentence.
 *
 * Locales not covered (anything but en/it/de/fr/es) fall back to English.
 */
fun onMyWayMessage(
    locale: String?,
    driverName: String?,
    slotTime: String?,
    trackingUrl: String?,
): String {
    // The locale must match a key exactly, so "it-IT" or "IT" falls back to English. getValue
    // cannot throw because the key was just checked or is "en".
    val tpl = ON_MY_WAY_TEMPLATES.getValue(locale?.takeIf { ON_MY_WAY_TEMPLATES.containsKey(it) } ?: "en")
    val name = driverName?.takeIf { it.isNotEmpty() }
    // Omitted entirely when the slot time is unknown.
    val eta = if (slotTime != null && slotTime.isNotEmpty()) tpl.pickup(slotTime) else ""
    // eta carries its own leading space and sits before the closing period: in English slotTime
    // "14:30" gives "...pickup point (pickup 14:30)."
    val base = tpl.body(name, eta)
    // An empty URL counts as absent. The link sentence starts with its own space, so it is
    // appended with no separator.
    if (trackingUrl.isNullOrEmpty()) return base
    return base + tpl.linkSentence(trackingUrl)
}
