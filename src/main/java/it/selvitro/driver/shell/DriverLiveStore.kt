package it.selvitro.driver.shell

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import it.selvitro.core.model.ServiceCard
import it.selvitro.driver.data.DriverApi
import it.selvitro.driver.logic.CheckpointLogic
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * Stato live dell'oggi: le corse dei giorni di [CheckpointLogic.daysToLoad] come le dà il
 * backend, l'errore dell'ultimo caricamento e le fasi già confermate da qui (chiavi [CheckpointLogic.key]).
 */
class DriverLiveStore {
    /** null finché il primo caricamento non è riuscito. */
    var rides by mutableStateOf<List<ServiceCard>?>(null)
        internal set
    /** Errore dell'ultimo caricamento; null dopo uno riuscito. */
    var error by mutableStateOf<Throwable?>(null)
        private set
    private var confirmed by mutableStateOf(emptySet<String>())

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    fun isConfirmed(serviceId: String, phase: CheckpointLogic.Phase): Boolean =
        CheckpointLogic.key(serviceId, phase) in confirmed

    suspend fun reload(api: DriverApi) {
        try {
            rides = CheckpointLogic.daysToLoad(Instant.now()).flatMap { api.services(it).services }
            error = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The rides already shown stay; the error sits beside them.
            error = e
        }
    }

    /** Ricarica senza attendere: per chi non è in una coroutine (DriverActions). */
    fun reloadSoon(api: DriverApi) {
        scope.launch { reload(api) }
    }

    fun markConfirmed(serviceId: String, phase: CheckpointLogic.Phase) {
        confirmed = confirmed + CheckpointLogic.key(serviceId, phase)
    }

    fun reset() {
        scope.coroutineContext.cancelChildren()
        rides = null
        error = null
        confirmed = emptySet()
    }
}
