package it.selvitro.driver.ui

import androidx.compose.runtime.mutableStateOf
import it.selvitro.driver.logic.AgendaPlan

/**
 * Stato osservabile con i giorni dell'agenda; inizialmente `null`.
 */
class AgendaState {
    /**
     * Backed by Compose state, so readers of days recompose whenever the whole list is replaced.
     */
    private val daysState = mutableStateOf<List<AgendaPlan.Day>?>(null)
    var days: List<AgendaPlan.Day>?
        get() = daysState.value
        set(value) {
            daysState.value = value
        }
}
