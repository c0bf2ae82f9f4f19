package it.selvitro.driver.ui.cruscotto

import it.selvitro.driver.data.SessionStore
import it.selvitro.driver.data.StoredSession

/**
 * Store di sessione finto per le preview: non legge né salva nulla.
 */
internal object PreviewStore : SessionStore {
    override fun write(session: StoredSession): Unit = Unit
    /**
     * Always null, so every preview starts with no saved session.
     */
    override fun read(): StoredSession? = null
    override fun clear() {}
}
