package it.selvitro.driver.ui

import androidx.compose.runtime.MutableState
import it.selvitro.driver.data.DriverApi

/**
 * Ricarica l'agenda tenendo [refreshing] a `true` finche' dura il caricamento.
 *
 * @param refreshing lo stato osservato dallo spinner
 * @param api il backend da cui leggere le agende
 * @param state lo stato dove scrivere i giorni caricati
 */
suspend fun refreshAgenda(
    refreshing: MutableState<Boolean>,
    api: DriverApi,
    state: AgendaState,
) {
    refreshing.value = true
    try {
        loadAgenda(api, state)
    } finally {
        // This is in finally so the spinner stops even when loading throws or the coroutine is
        // cancelled.
        refreshing.value = false
    }
}
