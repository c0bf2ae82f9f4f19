package it.selvitro.driver.shell

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel

import it.selvitro.driver.ui.AgendaState
import it.selvitro.driver.update.UpdateCheck

/**
 * Stato della shell autista che vive nel ViewModel; [reset] lo riporta allo stato iniziale.
 */
class DriverNavViewModel : ViewModel() {
    /**
     * The nav lives in the ViewModel, so it survives configuration changes.
     */
    val nav = DriverNav()

    /** Segnale di ricarica. */
    var reloadSignal by mutableIntStateOf(0)

    /** Badge non letti in chat. */
    var unreadThreads by mutableIntStateOf(0)

    /** Aggiornamento rilevato, se c'è. */
    var updateInfo by mutableStateOf<UpdateCheck.AppVersionInfo?>(null)

    /** Effetti per-sessione già eseguiti. */
    var sessionEffectsDone by mutableStateOf(false)

    /** Agenda della sessione. */
    var agenda by mutableStateOf(AgendaState())

    /** Stato live delle corse. */
    val live = DriverLiveStore()

    /**
     * This mirrors every initial value above by hand. A field added without a matching line here
     * keeps its value across reset.
     */
    fun reset() {
        nav.reset()
        reloadSignal = 0
        unreadThreads = 0
        updateInfo = null
        sessionEffectsDone = false
        agenda = AgendaState()
        live.reset()
    }
}
