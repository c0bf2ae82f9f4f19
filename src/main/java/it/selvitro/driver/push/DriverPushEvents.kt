package it.selvitro.driver.push

import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Reload event bus for the driver app. `DriverMessagingService` emits
 * whenever a push arrives.
 */
object DriverPushEvents {
    /**
     * No replay: reloads emitted without a collector are lost, and one can wait in the buffer.
     */
    val reloads = MutableSharedFlow<Unit>(
        replay = 0,
        extraBufferCapacity = 1,
    )
}
