package it.selvitro.driver.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import it.selvitro.driver.logic.DriverAlarm
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Riceve le risposte date dall'avviso di chiamata.
 *
 * La risposta si invia con [DriverAlarmNotifier.answer] dentro un [goAsync], con un limite di 9 secondi:
 * se viene rifiutata si mostra il messaggio, se fallisce o scade si avvisa che non è stata inviata.
 */
class AlarmActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_ANSWER) return
        val alarm = AlarmExtras.from(intent) ?: return
        val status = DriverAlarm.answerStatus(intent.getStringExtra(EXTRA_STATUS), alarm.phase) ?: return
        val pending = goAsync()
        val app = context.applicationContext
        scope.launch {
            try {
                // The 9-second limit keeps the work inside the time Android allows a goAsync
                // broadcast. A timeout yields null.
                val outcome = withTimeoutOrNull(9_000) { DriverAlarmNotifier.answer(app, alarm, status) }
                when (outcome) {
                    DriverAlarm.AnswerOutcome.Sent -> Unit // inviata: nulla da mostrare
                    is DriverAlarm.AnswerOutcome.Refused -> DriverAlarmNotifier.showRefused(app, alarm, outcome.message)
                    // A timeout (null) gets the same not-sent notice as a failure.
                    DriverAlarm.AnswerOutcome.Failed, null -> DriverAlarmNotifier.showNotSent(app, alarm)
                }
            } finally {
                // Called in finally so the broadcast is always released, even if answering or
                // showing the notice throws.
                pending.finish()
            }
        }
    }

    companion object {
        const val ACTION_ANSWER = "it.selvitro.driver.ALARM_ANSWER"
        const val EXTRA_STATUS = "status"

        /**
         * With SupervisorJob, one failed answer does not cancel this shared scope for later
         * broadcasts.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}
