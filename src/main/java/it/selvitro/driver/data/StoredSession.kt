package it.selvitro.driver.data

/**
 * Persisted representation of the authenticated driver session.
 *
 * Persisted fields:
 *  - token: bearer token
 *  - driverName: human-readable display name
 *  - operatorName: tenant display name
 */
data class StoredSession(
    val token: String,
    val driverName: String,
    val operatorName: String,
)
