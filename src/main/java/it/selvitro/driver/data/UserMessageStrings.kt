package it.selvitro.driver.data

/**
 * Plain holder for the user-facing messages used to map technical failures
 * to friendly Italian messages. Callers may inject their own strings; the
 * defaults below are the Italian fallbacks.
 */
data class UserMessageStrings(
    val unauthorized: String = "Sessione scaduta: accedi di nuovo.",
    val offline: String = "Connessione assente. Riprova tra un momento.",
    val generic: String = "Qualcosa non ha funzionato. Riprova.",
    val invalidCredentials: String = "Telefono o PIN errati.",
    val notFound: String = "Non trovato.",
    val serverError: String = "Errore del server (%1\$d).",
)
