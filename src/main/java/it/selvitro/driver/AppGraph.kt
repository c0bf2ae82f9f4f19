/*
 * Holds one process-wide DriverSession and a DriverApi built around that same session, both
 * created by init from the application context and an encrypted session store. The session and api
 * getters throw until init has run.
 */
package it.selvitro.driver

import android.content.Context
import it.selvitro.driver.data.DriverApi
import it.selvitro.driver.data.DriverSession
import it.selvitro.driver.data.EncryptedSessionStore
import it.selvitro.driver.data.SessionStore

object AppGraph {
    private var appSession: DriverSession? = null
    private var appApi: DriverApi? = null

    @Synchronized
    fun init(context: Context) {
        // Repeat calls return early, and @Synchronized ensures that concurrent first calls build
        // only one pair.
        if (appSession != null) return
        val ctx = context.applicationContext
        val store: SessionStore = EncryptedSessionStore(ctx)
        // Il setting selvitro.backend, se c'è, punta entrambi i client a quel backend.
        val backend = System.getProperty("selvitro.backend")
        val session = if (backend != null) DriverSession(store, backend) else DriverSession(store)
        appSession = session
        appApi = if (backend != null) DriverApi(session, backend) else DriverApi(session)
    }

    val session: DriverSession
        get() = requireNotNull(appSession) { "AppGraph.init(context) non chiamato" }

    val api: DriverApi
        get() = requireNotNull(appApi) { "AppGraph.init(context) non chiamato" }
}
