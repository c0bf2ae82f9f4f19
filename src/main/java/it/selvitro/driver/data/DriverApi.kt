package it.selvitro.driver.data

import java.io.IOException
import java.util.Locale
import kotlinx.serialization.SerializationException

// ──────────────────────────────────────────────────────────────────────────────
// Errors + error-message mapping
// ──────────────────────────────────────────────────────────────────────────────

/** Server error reason → Italian copy. Unknown codes surface as-is. */
fun humanizeServerError(code: String?): String? = when (code) {
    "already_on_location" -> "Sei già sul posto: il ritardo non serve più."
    "ride_closed" -> "Questa corsa non è più attiva."
    "not_found" -> "Non trovato."
    "invalid_minutes" -> "Da 5 a 120 minuti."
    else -> code
}

/**
 * Map any throwable to user-facing copy: session expired, not found, server status,
 * invalid credentials, the exception's message, offline for network/parsing failures,
 * generic otherwise.
 */
fun userMessage(error: Throwable, strings: UserMessageStrings = UserMessageStrings()): String = when (error) {
    is DriverApiException.Unauthorized -> strings.unauthorized
    is DriverApiException.Server ->
        if (error.code == "not_found") strings.notFound
        else if (error.httpStatus != null)
            // Locale.ROOT keeps the status digits ASCII whatever the device locale. serverError
            // needs one integer placeholder: a format of "Errore %d" with status 503 would give
            // "Errore 503". A not_found code takes precedence over the status, and a Server error
            // without a status shows its own message.
            String.format(Locale.ROOT, strings.serverError, error.httpStatus)
        else error.message ?: strings.generic
    is DriverSessionException.InvalidCredentials -> strings.invalidCredentials
    is DriverApiException -> error.message ?: strings.generic
    is DriverSessionException -> error.message ?: strings.generic
    // Network and parsing failures read as offline.
    is IOException -> strings.offline
    is SerializationException -> strings.offline
    else -> strings.generic
}
