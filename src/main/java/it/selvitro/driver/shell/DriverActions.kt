package it.selvitro.driver.shell

import android.content.Context
import it.selvitro.core.model.ServiceCard
import it.selvitro.driver.data.CloseResponse
import it.selvitro.driver.data.DriverApi
import it.selvitro.driver.data.DriverApiException
import it.selvitro.driver.logic.CheckpointLogic
import it.selvitro.driver.logic.DriverAlarm
import it.selvitro.driver.push.DriverAlarmNotifier
import it.selvitro.driver.ui.cruscotto.CloseChoice
import it.selvitro.driver.ui.cruscotto.CloseFlow

/**
 * Azioni driver composte: la sequenza **conferma prima, poi ripulisci il vivo**
 * vive qui, come funzioni.
 */
object DriverActions {
    /**
     * Manda la conferma al backend e, solo a invio riuscito, azzera il vivo, spegne
     * il campanello della fase e rinfresca l'oggi.
     */
    suspend fun confirm(
        phase: CheckpointLogic.Phase,
        service: ServiceCard,
        api: DriverApi,
        store: DriverLiveStore,
        context: Context,
    ) = confirm(
        phase = phase,
        service = service,
        store = store,
        send = { api.answerAlarm(service.id, CheckpointLogic.status(phase)) },
        afterAccepted = { DriverAlarmNotifier.cancel(context, service.id) },
        reload = { store.reloadSoon(api) },
    )

    /**
     * Chiude la corsa e, solo a invio riuscito, azzera il vivo, tace il campanello,
     * rinfresca l'oggi e ritorna l'esito al chiamante. Errore → propagato.
     */
    suspend fun close(
        service: ServiceCard,
        choice: CloseChoice,
        note: String,
        api: DriverApi,
        store: DriverLiveStore,
        context: Context,
    ): CloseResponse {
        val body = CloseFlow.body(choice, note)
        // Set inside the send lambda, because confirm returns Unit.
        var response: CloseResponse? = null
        confirm(
            phase = CheckpointLogic.Phase.Dropoff,
            service = service,
            store = store,
            send = { response = api.closeRide(service.id, body.outcome, body.method, body.note) },
            afterAccepted = { DriverAlarmNotifier.cancel(context, service.id) },
            reload = { store.reloadSoon(api) },
        )
        // Reaching this line means confirm returned normally, so send ran to completion and
        // assigned response; any failure in send would have thrown out of confirm first.
        return checkNotNull(response)
    }

    /** Cancella solo a invio riuscito. */
    suspend fun confirm(
        phase: CheckpointLogic.Phase,
        service: ServiceCard,
        store: DriverLiveStore,
        send: suspend () -> Unit,
        afterAccepted: () -> Unit,
        reload: () -> Unit,
    ) {
        // Only Server errors trigger a reload, and only for refusals. Any other exception leaves
        // the live state, the notification and today untouched and reaches the caller as is.
        try {
            send()
        } catch (server: DriverApiException.Server) {
            // Rifiuto del backend: rinfresco l'oggi, poi l'eccezione arriva
            // comunque al chiamante.
            if (DriverAlarm.isRefusal(server.responseCode)) reload()
            throw server
        }
        // Runs only after a successful send, so a failed send never clears the live state or
        // silences the alarm.
        store.markConfirmed(service.id, phase)
        afterAccepted()
        reload()
    }
}
