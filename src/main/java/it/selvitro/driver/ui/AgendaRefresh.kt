package it.selvitro.driver.ui

import androidx.compose.runtime.MutableState
import it.selvitro.driver.data.DriverApi

/**
 * Ricarica l'agenda tenendo [refreshing] a `true` finche' dura il caricamento.
 *
 * @param refreshing lo stato osservato dallo spinner
 * @param api il backend da cui leggere le agende
 * @param days lo stato dove scrivere i giorni caricati
 */
suspend fun refreshAgenda(
    refreshing: MutableState<Boolean>,
    api: DriverApi,
    days: AgendaState,
) {
    refreshing.value = true
    try {
        loadAgenda(api, days)
    } finally {
        // This is in finally so the spinner stops even when loading throws or the coroutine is
        // cancelled.
        refreshing.value = false
    }
}
