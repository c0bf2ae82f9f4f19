/*
 * The host's part for the start and the tests (not app code): starts the local replacements of the
 * company backend and of the directions service on 127.0.0.1, points the app's settings at them
 * (system properties selvitro.backend, selvitro.directions) and installs the keystore stand-in,
 * before MainActivity builds AppGraph.
 */
package it.selvitro.stubs

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull

object AppHost {
    lateinit var backend: BackendServer
        private set
    lateinit var directions: DirectionsServer
        private set

    @Synchronized
    fun start(): BackendServer {
        if (!::backend.isInitialized) {
            backend = BackendServer.start()
            directions = DirectionsServer.start()
            System.setProperty("selvitro.backend", backend.baseUrl)
            System.setProperty("selvitro.directions", directions.baseUrl)
        }
        AndroidKeyStoreStandIn.install()
        return backend
    }

    /** The texts a screen shows, in drawing order (what a user reads). */
    fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.children.flatMap { texts(it) }
}
