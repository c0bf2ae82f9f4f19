package it.selvitro.driver.data

/**
 * Abstracts on-disk storage for the authenticated driver session.
 *
 * The storage contract is intentionally narrow: store/retrieve/wipe one session.
 */
interface SessionStore {
    /** Returns the stored session or null if no session has been saved. */
    fun read(): StoredSession?

    /**
     * Persists [session]. Overwrites any existing session.
     */
    fun write(session: StoredSession)

    /**
     * Wipes the stored session.
     */
    fun clear()
}
