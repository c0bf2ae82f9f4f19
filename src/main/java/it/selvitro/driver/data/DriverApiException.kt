package it.selvitro.driver.data

/** Failure surface for driver API calls. */
sealed class DriverApiException(message: String) : Exception(message) {
    /** The session is no longer valid. */
    class Unauthorized : DriverApiException("Sessione scaduta: accedi di nuovo.")

    /** An error reported by the server. */
    class Server(
        message: String,
        val code: String? = null,
        val httpStatus: Int? = null,
        val responseCode: Int? = null,
    ) : DriverApiException(message)
}
