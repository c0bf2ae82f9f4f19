package it.selvitro.driver.shell

import it.selvitro.core.model.ServiceCard
import it.selvitro.driver.logic.DayPlan
import it.selvitro.driver.logic.DriverAlarm
import java.time.Instant
import java.util.concurrent.CancellationException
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

/**
 * Resolves a pending open request to the ride card to open.
 *
 * Loads the request's day through [loadDay] and returns the card whose id matches the
 * request's `serviceId`. When `day` is null, today is used via [DayPlan.dayKey].
 * Returns null when no card matches or loading fails; cancellation is rethrown.
 */
internal suspend fun resolvePendingRide(
    p: DriverAlarm.PendingRide,
    now: Instant,
    loadDay: suspend (String) -> List<ServiceCard>,
): ServiceCard? {
    return try {
        val day = loadDay(p.day ?: DayPlan.dayKey(0, now))
        day.firstOrNull { it.id == p.serviceId }
    } catch (e: CancellationException) {
        // CancellationException is an Exception, so without this branch the catch below would
        // swallow coroutine cancellation and report it as a missing ride.
        throw e
    } catch (_: Exception) {
        null
    }
}

/** Takes the pending open request, if any, and opens its ride; falls back to the today tab when the ride can't be found. */
internal suspend fun consumeOpenRequest(
    nav: DriverNav,
    now: Instant,
    loadDay: suspend (String) -> List<ServiceCard>,
) {
    val pending = DriverOpenRequests.take() ?: return
    val card = resolvePendingRide(pending, now, loadDay) ?: run {
        // A failed load and an unknown id both end here, so the user lands on the today tab.
        nav.showToday(); return
    }
    nav.openRide(card, NotificationSheetRouting.route(pending).sheet)
}
