package it.selvitro.driver.shell

import it.selvitro.driver.logic.DriverAlarm

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.getAndUpdate

/**
 * Richiesta di apertura corsa in attesa: [take] la consuma una volta sola.
 */
object DriverOpenRequests {
    private val state = MutableStateFlow<DriverAlarm.PendingRide?>(null)
    val pending: StateFlow<DriverAlarm.PendingRide?> = state
    /**
     * This overwrites any request not yet taken, so only the latest is kept.
     */
    fun offer(p: DriverAlarm.PendingRide) { state.value = p }
    /**
     * The swap to null is atomic, so concurrent callers never both get the same ride.
     */
    fun take(): DriverAlarm.PendingRide? = state.getAndUpdate { null }
    fun clear() { state.value = null }
}
