package it.selvitro.driver.push

import android.app.KeyguardManager
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import it.selvitro.core.design.v2.NccTheme
import it.selvitro.driver.AppGraph
import it.selvitro.driver.R
import it.selvitro.driver.logic.DriverAlarm
import it.selvitro.driver.logic.shouldLockPortrait
import it.selvitro.driver.ui.cruscotto.DrTheme

/**
 * Allarme mostrato a tutto schermo, anche sopra il lock screen: l'autista
 * vede e tocca i pulsanti di risposta rapida direttamente da qui.
 *
 * Un tap su "apri" porta nell'app sulla sheet scelta.
 */
class AlarmActivity : ComponentActivity() {

    /** Tiene la copia viva nello stato, così `onNewIntent` fa davvero
     *  ricomporre la schermata coi nuovi extra invece di limitarsi a
     *  sostituire un `Intent` che `setContent` aveva già catturato. */
    private var current by mutableStateOf<AlarmExtras?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Bloccata in verticale quando la regola lo chiede per questa
        // larghezza di schermo, altrimenti libera.
        requestedOrientation = if (shouldLockPortrait(resources.configuration.smallestScreenWidthDp)) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        showOverLockScreen()

        val appContext = applicationContext
        AppGraph.init(appContext)

        // Un allarme senza extra leggibili o senza pulsanti non va mostrato
        // come una schermata vuota: si esce in silenzio.
        val alarm = AlarmExtras.from(intent)?.takeIf { it.buttons.isNotEmpty() }
        if (alarm == null) { finish(); return }
        current = alarm

        setContent {
            NccTheme {
                DrTheme(dayMode = false) {
                    // Never null here, since current is set before setContent; the guard only
                    // narrows the type and would render nothing.
                    val alarm = current ?: return@DrTheme
                    // Una chiave per corsa e fase: uno stato locale di
                    // conferma/errore non ereditato dalla risposta precedente.
                    key(alarm.serviceId, alarm.phase) {
                        AlarmScreen(
                            alarm = alarm,
                            onAnswer = { status -> answer(alarm, status) },
                            onOpen = { sheet -> open(alarm, sheet) },
                        )
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        // Later reads of intent then see the newest alarm, not the one that started the activity.
        setIntent(intent)
        // Un nuovo allarme può arrivare come nuovo intent senza passare da
        // onCreate: senza ricomporre la UI resterebbe sulla corsa del primo.
        AlarmExtras.from(intent)?.takeIf { it.buttons.isNotEmpty() }?.let { current = it }
    }

    private fun showOverLockScreen() {
        // From API 27 the activity methods replace the deprecated window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
    }

    /**
     * Invia la risposta e dice alla schermata cosa mostrare: `null` = inviata,
     * l'attività si chiude; altrimenti il messaggio d'errore da mostrare.
     */
    suspend fun answer(alarm: AlarmExtras, status: String): String? =
        when (val outcome = DriverAlarmNotifier.answer(this, alarm, status)) {
            // The screen is closed before null is returned, so null always means the answer was
            // sent.
            DriverAlarm.AnswerOutcome.Sent -> { finish(); null }
            is DriverAlarm.AnswerOutcome.Refused ->
                outcome.message.ifBlank { getString(R.string.driver_alarm_not_sent) }
            DriverAlarm.AnswerOutcome.Failed -> getString(R.string.driver_alarm_not_sent)
        }

    /** Apre l'app sulla sheet scelta, toglie la notifica dell'allarme e
     *  chiude questa schermata. */
    private fun open(alarm: AlarmExtras, sheet: it.selvitro.driver.shell.RideSheet) {
        // The main screen starts first, then the notification is removed, and only then does this
        // screen close.
        fun go() {
            startActivity(DriverAlarmNotifier.mainIntent(this, alarm, sheet))
            DriverAlarmNotifier.cancel(this, alarm.serviceId)
            finish()
        }
        val km = getSystemService(KeyguardManager::class.java)
        // If the keyguard service is unavailable, the phone is treated as unlocked.
        if (km != null && km.isKeyguardLocked) {
            // Con il telefono bloccato si chiede prima lo sblocco.
            km.requestDismissKeyguard(this, object : KeyguardManager.KeyguardDismissCallback() {
                // Only a successful unlock opens the app; if unlocking is cancelled or fails, the
                // alarm and its notification stay.
                override fun onDismissSucceeded() = go()
            })
        } else {
            go()
        }
    }
}
