package it.selvitro.driver.data

/** Failure surface for session calls. */
sealed class DriverSessionException(message: String) : Exception(message) {
    /**
     * userMessage shows strings.invalidCredentials for this, not this message.
     */
    class InvalidCredentials : DriverSessionException("Telefono o PIN errati.")
}
