/*
 * Shows an incoming ride alarm full screen, even over the lock screen, and lets the driver answer
 * it or jump into the app from it. AlarmActivity reads the intent extras into AlarmExtras and
 * keeps them in a Compose state field. It renders AlarmScreen keyed by service and phase, and
 * onNewIntent replaces that state so the same screen recomposes for a newer alarm. Answer buttons
 * run the suspending answer in a coroutine guarded by a busy flag, and show the returned string as
 * an error unless the send succeeded and the activity finished. Open buttons go through open,
 * which first asks to dismiss the keyguard when the device is locked.
 */
package it.selvitro.driver.push

import android.app.KeyguardManager
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.v2.NccTheme
import it.selvitro.driver.AppGraph
import it.selvitro.driver.R
import it.selvitro.driver.logic.CheckpointLogic
import it.selvitro.driver.logic.DriverAlarm
import it.selvitro.driver.logic.shouldLockPortrait
import it.selvitro.driver.shell.RideSheet
import it.selvitro.driver.ui.cruscotto.DrBrandPlate
import it.selvitro.driver.ui.cruscotto.DrOutlineButton
import it.selvitro.driver.ui.cruscotto.DrPrimaryButton
import it.selvitro.driver.ui.cruscotto.DrTheme
import it.selvitro.driver.ui.cruscotto.LocalDr
import it.selvitro.driver.ui.cruscotto.drDepartureLabel
import it.selvitro.driver.ui.cruscotto.drPhaseIcon
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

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
        // Called in onCreate, before the content is set, so the window is allowed over the
        // keyguard and may turn the screen on for its first frame.
        showOverLockScreen()

        val appContext = applicationContext
        // The shared graph is initialised before answer or open can reach DriverAlarmNotifier.
        AppGraph.init(appContext)

        // Un allarme senza extra leggibili o senza pulsanti non va mostrato
        // come una schermata vuota: si esce in silenzio.
        val alarm = AlarmExtras.from(intent)?.takeIf { it.buttons.isNotEmpty() }
        // The return is needed so setContent never runs on an activity that is already finishing.
        if (alarm == null) { finish(); return }
        current = alarm

        setContent {
            NccTheme {
                DrTheme(dark = true) {
                    val alarm = current ?: return@DrTheme
                    // Una chiave per corsa e fase: uno stato locale di
                    // conferma/errore non ereditato dalla risposta precedente.
                    key(alarm.serviceId, alarm.phase) {
                        // The lambdas capture the alarm of this key, so a reply or open always
                        // targets the alarm currently on screen, even after onNewIntent swaps it.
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
        // Stored so later getIntent calls see the newest intent; if the new extras are unreadable
        // or have no buttons, current keeps the previous alarm on screen.
        setIntent(intent)
        // Un nuovo allarme può arrivare come nuovo intent senza passare da
        // onCreate: senza ricomporre la UI resterebbe sulla corsa del primo.
        AlarmExtras.from(intent)?.takeIf { it.buttons.isNotEmpty() }?.let { current = it }
    }

    private fun showOverLockScreen() {
        // From API 27 the activity methods are used; older versions get the equivalent window
        // flags for showing over the keyguard and turning the screen on.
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
            // Sent finishes the activity and returns null, so the screen clears its error; a
            // Refused with a blank message and every Failed both fall back to the generic not-sent
            // text.
            DriverAlarm.AnswerOutcome.Sent -> { finish(); null }
            is DriverAlarm.AnswerOutcome.Refused ->
                outcome.message.ifBlank { getString(R.string.driver_alarm_not_sent) }
            DriverAlarm.AnswerOutcome.Failed -> getString(R.string.driver_alarm_not_sent)
        }

    /** Apre l'app sulla sheet scelta, toglie la notifica dell'allarme e
     *  chiude questa schermata. */
    private fun open(alarm: AlarmExtras, sheet: RideSheet) {
        // The order is start the main intent, remove the alarm notification for this serviceId,
        // then close this screen.
        fun go() {
            startActivity(DriverAlarmNotifier.mainIntent(this, alarm, sheet))
            DriverAlarmNotifier.cancel(this, alarm.serviceId)
            finish()
        }
        val km = getSystemService(KeyguardManager::class.java)
        // A missing KeyguardManager is treated the same as an unlocked device.
        if (km != null && km.isKeyguardLocked) {
            // Con il telefono bloccato si chiede prima lo sblocco.
            km.requestDismissKeyguard(this, object : KeyguardManager.KeyguardDismissCallback() {
                // Only a successful dismiss calls go; if the driver cancels the unlock, the alarm
                // screen simply stays open.
                override fun onDismissSucceeded() = go()
            })
        } else {
            go()
        }
    }
}

/**
 * Schermata d'allarme: logo → fase (anello) · countdown · orario · tratta · ospite — e le azioni.
 *
 * [onAnswer] restituisce l'errore da mostrare, o null se la risposta è andata.
 */
@Composable
fun AlarmScreen(
    alarm: AlarmExtras,
    onAnswer: suspend (String) -> String?,
    onOpen: (RideSheet) -> Unit,
) {
    val c = LocalDr.current
    val scope = rememberCoroutineScope()
    // busy and error live inside the key in AlarmActivity, so each service/phase pair starts with
    // no error and not busy.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Resolved during composition because stringResource cannot be called from the coroutine that
    // handles an exception.
    val notSent = stringResource(R.string.driver_alarm_not_sent)
    val buttons = alarm.buttons

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(c.bg)
            .systemBarsPadding()
            .padding(horizontal = 24.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            DrBrandPlate()
        }
        // maxHeight decide anello e orario; su schermi bassi la colonna scorre.
        androidx.compose.foundation.layout.BoxWithConstraints(
            modifier = Modifier.weight(1f).fillMaxWidth(),
        ) {
            // maxHeight is in dp; its integer value drives both the ring size and the time font
            // size through AlarmLayout.
            val h = maxHeight.value.toInt()
            val ring = AlarmLayout.ringDp(h)
            // The minimum height equal to the box, together with vertical centering, keeps short
            // content centred, while content taller than the box scrolls instead of being clipped.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = maxHeight)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The ring and phase icon appear only when the alarm carries a phase.
                alarm.phase?.let { phase ->
                    // Glow + anello pieno.
                    Box(modifier = Modifier.size(ring.dp), contentAlignment = Alignment.Center) {
                        // A blurred copy of the ring at 55% alpha sits under the sharp ring to
                        // produce the glow.
                        Box(
                            modifier = Modifier
                                .matchParentSize()
                                .blur(14.dp)
                                .border(8.dp, c.azure.copy(alpha = 0.55f), CircleShape),
                        )
                        Box(
                            modifier = Modifier
                                .matchParentSize()
                                .border(8.dp, c.azure, CircleShape),
                        )
                        // The icon is 30% of the ring size, for example a 200 dp ring gives a 60
                        // dp icon.
                        Icon(
                            imageVector = drPhaseIcon(phase),
                            contentDescription = null,
                            modifier = Modifier.size((ring * 0.3f).dp),
                            tint = c.azure,
                        )
                    }
                }

                val label = alarmLabel(alarm)
                if (label != null) {
                    Text(
                        text = label,
                        style = TextStyle(color = c.muted, fontSize = 19.sp, textAlign = TextAlign.Center),
                    )
                }
                Text(
                    text = alarm.slot,
                    style = TextStyle(
                        color = c.ink,
                        fontSize = AlarmLayout.timeSp(h).sp,
                        fontWeight = FontWeight.Light,
                    ),
                )
                Text(
                    text = alarm.route,
                    style = TextStyle(
                        color = c.ink,
                        fontSize = 19.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                    ),
                )
                // Blank parts are dropped before joining: guest "Rossi" with a blank pax gives
                // just "Rossi", and if both are blank the Text is skipped.
                val passengers = listOf(
                    alarm.guest,
                    if (alarm.pax.isBlank()) "" else stringResource(R.string.driver_alarm_pax, alarm.pax),
                ).filter { it.isNotBlank() }.joinToString(" · ")
                if (passengers.isNotEmpty()) {
                    Text(
                        text = passengers,
                        style = TextStyle(color = c.muted, fontSize = 15.sp, textAlign = TextAlign.Center),
                    )
                }
            }
        }

        Column(
            modifier = Modifier.widthIn(max = 560.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The last send error is shown above the buttons and stays until the next answer
            // attempt clears it.
            error.value?.let {
                Text(
                    text = it,
                    style = TextStyle(color = c.danger, fontSize = 13.sp, textAlign = TextAlign.Center),
                    modifier = Modifier.fillMaxWidth().testTag("alarm-error"),
                )
            }
            // Un Open in prima posizione è il bottone principale; gli altri Open vanno in outline.
            buttons.forEachIndexed { i, b ->
                val title = stringResource(DriverAlarmNotifier.buttonTitleRes(b))
                // An Answer button is always primary, whatever its position; only Open buttons
                // change style with their index.
                when (b) {
                    is DriverAlarm.Button.Answer -> DrPrimaryButton(
                        text = title,
                        loading = busy.value,
                        modifier = Modifier.testTag("alarm-answer"),
                        onClick = {
                            if (busy.value) return@DrPrimaryButton
                            scope.launch {
                                // busy shows the loading state on Answer and blocks the Open
                                // buttons; the old error is cleared so it disappears while the new
                                // send runs.
                                busy.value = true
                                error.value = null
                                // onAnswer's result becomes the error: null when sent, otherwise
                                // the message to show. Any other exception maps to notSent.
                                // CancellationException is rethrown so that leaving the
                                // composition, for example when the activity finishes, still
                                // cancels the coroutine.
                                error.value = try {
                                    onAnswer(b.status)
                                } catch (ce: CancellationException) {
                                    throw ce
                                } catch (_: Exception) {
                                    notSent
                                } finally {
                                    // Reset in finally, so the buttons unlock after success,
                                    // failure or cancellation alike.
                                    busy.value = false
                                }
                            }
                        },
                    )
                    is DriverAlarm.Button.Open -> if (i == 0) {
                        // The leading Open is disabled while an answer is being sent.
                        DrPrimaryButton(
                            text = title,
                            enabled = !busy.value,
                            modifier = Modifier.testTag("alarm-open"),
                            onClick = { onOpen(b.sheet) },
                        )
                    } else {
                        // Later Open buttons stay enabled, but their clicks are ignored while
                        // busy.
                        DrOutlineButton(
                            text = title,
                            icon = Icons.Outlined.Schedule,
                            tint = c.amber,
                            modifier = Modifier.testTag("alarm-late"),
                            onClick = { if (!busy.value) onOpen(b.sheet) },
                        )
                    }
                }
            }
        }
    }
}

/** Etichetta sopra l'orario: in partenza un countdown che si aggiorna ogni 15 s. */
@Composable
private fun alarmLabel(alarm: AlarmExtras): String? = when (alarm.phase) {
    CheckpointLogic.Phase.Departure -> {
        // now is state, so each update recomposes the countdown. The effect is keyed on pickupAt,
        // so a different pickup restarts the loop, and the loop stops when the label leaves
        // composition.
        val now = remember { mutableStateOf(java.time.Instant.now()) }
        LaunchedEffect(alarm.pickupAt) {
            while (isActive) {
                now.value = java.time.Instant.now()
                delay(15_000L)
            }
        }
        // A pickup time that cannot be parsed gives no label at all rather than a wrong countdown.
        val pickup = DriverAlarm.parsePickup(alarm.pickupAt)
        if (pickup == null) null
        else drDepartureLabel(CheckpointLogic.departure(pickup, now.value))
    }
    // On location a fixed caption replaces the countdown; dropoff, onboard and a missing phase get
    // no caption.
    CheckpointLogic.Phase.OnLocation -> stringResource(R.string.driver_lock_onsite)
    CheckpointLogic.Phase.Dropoff, CheckpointLogic.Phase.Onboard -> null
    null -> null
}
