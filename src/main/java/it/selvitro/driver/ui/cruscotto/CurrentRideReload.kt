package it.selvitro.driver.ui.cruscotto

import androidx.compose.runtime.MutableState
import it.selvitro.driver.data.DriverApi
import it.selvitro.driver.shell.DriverLiveStore

private suspend fun reloadRide(
    store: DriverLiveStore,
    api: DriverApi,
    refreshing: MutableState<Boolean>,
) {
    refreshing.value = true
    try {
        store.reload(api)
    } finally {
        // Runs even when reload throws or is cancelled; the flag never sticks.
        refreshing.value = false
    }
}
