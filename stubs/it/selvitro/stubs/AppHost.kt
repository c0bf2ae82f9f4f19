/*
 * The host's part for the start and the tests (not app code): starts the local replacements of the
 * company backend and of the directions service on 127.0.0.1, points the app's settings at them
 * (system properties selvitro.backend, selvitro.directions) and installs the keystore stand-in,
 * before MainActivity builds AppGraph. Each start gives a freshly seeded backend on the same port,
 * and a session that an earlier run left in AppGraph is logged out, so every run starts alike.
 */
package it.selvitro.stubs

import androidx.compose.ui.semantics.SemanticsNode
import it.selvitro.driver.AppGraph
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull

object AppHost {
    lateinit var backend: BackendServer
        private set
    lateinit var directions: DirectionsServer
        private set

    @Synchronized
    fun start(): BackendServer {
        val port = if (::backend.isInitialized) backend.port.also { backend.stop() } else 0
        backend = BackendServer.start(port = port)
        System.setProperty("selvitro.backend", backend.baseUrl)
        if (!::directions.isInitialized) {
            directions = DirectionsServer.start()
            System.setProperty("selvitro.directions", directions.baseUrl)
        }
        AndroidKeyStoreStandIn.install()
        runCatching { AppGraph.session.logout() }
        return backend
    }

    /** The texts a screen shows, in drawing order (what a user reads). */
    fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.children.flatMap { texts(it) }
}
