/*
 * Builds a localized running-late message by choosing a template by locale code and joining its
 * three fragments with single spaces. Each template's intro and late lambdas switch to a shorter
 * sentence when the name or slot is null, so runningLateMessage turns empty strings into null
 * before calling them.
 */
package it.selvitro.driver.ui

/** Per-locale fragments of the running-late message. */
private class RunningLateTemplate(
    val intro: (name: String?) -> String,
    val late: (minutes: Int, slot: String?) -> String,
    val close: String,
)

/**
 * Lookup is an exact match on these five codes, so a region-qualified "it-IT" or an uppercase "IT"
 * misses and gets English.
 */
private val RUNNING_LATE_TEMPLATES = mapOf(
    "en" to RunningLateTemplate(
        intro = { name -> name?.let { "Hello! I'm $it, your Nordride driver." }
            ?: "Hello! I'm your Nordride driver." },
        late = { minutes, slot -> slot?.let { "I'm running about $minutes minutes late for your $it pickup." }
            ?: "I'm running about $minutes minutes late." },
        close = "Sorry for the wait, I'll be there as soon as possible.",
    ),
    "it" to RunningLateTemplate(
        intro = { name -> name?.let { "Buongiorno! Sono $it, il suo autista Nordride." }
            ?: "Buongiorno! Sono il suo autista Nordride." },
        late = { minutes, slot -> slot?.let { "Sono in ritardo di circa $minutes minuti sul ritiro delle $it." }
            ?: "Sono in ritardo di circa $minutes minuti." },
        close = "Mi scusi per l'attesa, arrivo il prima possibile.",
    ),
    "de" to RunningLateTemplate(
        intro = { name -> name?.let { "Guten Tag! Ich bin $it, Ihr Nordride-Fahrer." }
            ?: "Guten Tag! Ich bin Ihr Nordride-Fahrer." },
        late = { minutes, slot -> slot?.let { "Ich verspäte mich um etwa $minutes Minuten für Ihre Abholung um $it." }
            ?: "Ich verspäte mich um etwa $minutes Minuten." },
        close = "Entschuldigen Sie die Wartezeit, ich bin so schnell wie möglich da.",
    ),
    "fr" to RunningLateTemplate(
        intro = { name -> name?.let { "Bonjour ! Je suis $it, votre chauffeur Nordride." }
            ?: "Bonjour ! Je suis votre chauffeur Nordride." },
        late = { minutes, slot -> slot?.let { "J'ai environ $minutes minutes de retard pour votre prise en charge de $it." }
            ?: "J'ai environ $minutes minutes de retard." },
        close = "Désolé pour l'attente, j'arrive au plus vite.",
    ),
    "es" to RunningLateTemplate(
        intro = { name -> name?.let { "¡Hola! Soy $it, su conductor de Nordride." }
            ?: "¡Hola! Soy su conductor de Nordride." },
        late = { minutes, slot -> slot?.let { "Llego con unos $minutes minutos de retraso a su recogida de las $it." }
            ?: "Llego con unos $minutes minutos de retraso." },
        close = "Disculpe la espera, llegaré lo antes posible.",
    ),
)

/**
 * Builds a running-late message from the driver's name, the minutes late and the
 * affected pickup slot, assembled from per-locale fragments. Falls back to English
 * for an unknown locale.
 */
fun runningLateMessage(
    locale: String?,
    driverName: String?,
    minutes: Int,
    slotTime: String?,
): String {
    // A null locale becomes the empty string, which has no entry, so it also falls back to
    // English; getValue cannot throw because "en" is always in the map.
    val tpl = RUNNING_LATE_TEMPLATES[locale.orEmpty()]
        ?: RUNNING_LATE_TEMPLATES.getValue("en")
    // Only null and "" select the nameless intro; a whitespace-only name such as " " is still
    // inserted.
    val name = driverName?.takeIf { it.isNotEmpty() }
    val slot = slotTime?.takeIf { it.isNotEmpty() }
    return listOf(tpl.intro(name), tpl.late(minutes, slot), tpl.close).joinToString(" ")
}
