/*
 * Renders the detail screen of one ride and drives its status changes. RideDetailScreen holds
 * per-ride state keyed on the service id, RideDetailBody draws that state and reports taps through
 * DetailActions, and the private helpers turn a tap into a status request and a navigation plan.
 * Each status tap changes the shown ride at once, records the change in a DetailMerge pending
 * record, sends it, and then rereads the day's services so DetailMerge.merge can combine the fresh
 * card with what is still pending. The late, no-show and closing sheets run through LocalDrSheets
 * and apply their own immediate updates before rereading. A PendingNavGate links WhatsApp and
 * navigation: it is armed before leaving for WhatsApp and fires navigation when the lifecycle
 * reports the app started again.
 */
package it.selvitro.driver.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Directions
import androidx.compose.material.icons.filled.Flight
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Train
import androidx.compose.material.icons.outlined.ChildCare
import androidx.compose.material.icons.outlined.PersonOff
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import it.selvitro.core.design.drTransportBadgeText
import it.selvitro.core.model.RideLiveDone
import it.selvitro.core.model.RideLivePills
import it.selvitro.core.model.ServiceCard
import it.selvitro.driver.AppGraph
import it.selvitro.driver.R
import it.selvitro.driver.data.DriverApi
import it.selvitro.driver.data.DriverApiException
import it.selvitro.driver.data.UserMessageStrings
import it.selvitro.driver.data.userMessage
import it.selvitro.driver.logic.CheckpointLogic
import it.selvitro.driver.logic.DayPlan
import it.selvitro.driver.logic.DetailMerge
import it.selvitro.driver.logic.DetailSheetPlan
import it.selvitro.driver.logic.DriverRideFlags
import it.selvitro.driver.logic.LateMinutes
import it.selvitro.driver.logic.RideContact
import it.selvitro.driver.logic.TodayPlan
import it.selvitro.driver.push.DriverAlarmNotifier
import it.selvitro.driver.shell.DriverActions
import it.selvitro.driver.shell.DriverNav
import it.selvitro.driver.shell.DriverNavViewModel
import it.selvitro.driver.shell.RideSheet
import it.selvitro.driver.ui.cruscotto.CloseRideSheetDr
import it.selvitro.driver.ui.cruscotto.DrBackButton
import it.selvitro.driver.ui.cruscotto.DrCard
import it.selvitro.driver.ui.cruscotto.DrKicker
import it.selvitro.driver.ui.cruscotto.DrOutlineButton
import it.selvitro.driver.ui.cruscotto.DrPill
import it.selvitro.driver.ui.cruscotto.DrPrimaryButton
import it.selvitro.driver.ui.cruscotto.DrRouteLines
import it.selvitro.driver.ui.cruscotto.DrSecondaryButton
import it.selvitro.driver.ui.cruscotto.DrStatusStepper
import it.selvitro.driver.ui.cruscotto.DrTone
import it.selvitro.driver.ui.cruscotto.DrTopBar
import it.selvitro.driver.ui.cruscotto.LocalDr
import it.selvitro.driver.ui.cruscotto.LocalDrSheets
import it.selvitro.driver.ui.cruscotto.NoShowSheetDr
import it.selvitro.driver.ui.cruscotto.drEuro
import it.selvitro.driver.ui.cruscotto.drPhaseLabel
import it.selvitro.driver.ui.cruscotto.drPrimaryTitle
import it.selvitro.driver.ui.cruscotto.stepperDoneTimes
import java.time.Instant
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Scheda corsa ([it.selvitro.driver.shell.DriverRoute.Ride]): mostra la corsa, ne avanza i passi
 * con vista ottimistica ([DetailMerge]) e apre i fogli Ritardo / No-show / Chiusura; [sheet] ne
 * apre uno subito, se [DetailSheetPlan.initial] lo consente.
 */
@Composable
fun RideDetailScreen(
    service: ServiceCard,
    sheet: RideSheet?,
    api: DriverApi,
    nav: DriverNav,
    onNavigate: (ServiceCard) -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val sheets = LocalDrSheets.current
    val store = viewModel<DriverNavViewModel>().live
    val driverName = AppGraph.session.driverName
    val scope = rememberCoroutineScope()
    // Read on every recomposition, so the in-progress pill and the overdue colour follow the clock
    // whenever the screen redraws; today is the day key derived from it with offset 0.
    val now = Instant.now()
    val today = DayPlan.dayKey(0, now)
    // All per-ride state is keyed on service.id: opening a different ride resets everything, while
    // a new ServiceCard with the same id does not replace the shown ride, which from then on
    // changes only through reload and the optimistic updates.
    var ride by remember(service.id) { mutableStateOf(service) }
    // Holds the changes sent from this screen that the backend may not show yet; DetailMerge.merge
    // consumes it and returns what is still left.
    var pending by remember(service.id) { mutableStateOf(DetailMerge.Pending()) }
    // False until the first reload attempt finishes, success or not; while false the body shows
    // placeholders instead of the stepper and actions.
    var loaded by remember(service.id) { mutableStateOf(false) }
    // Set when the backend answers a status change with HTTP 409, and cleared by the next reload;
    // while true the action area is a placeholder.
    var conflict by remember(service.id) { mutableStateOf(false) }
    var feedback by remember(service.id) { mutableStateOf<StepFeedback?>(null) }
    var liveKind by remember(service.id) { mutableStateOf<LiveVehicleKind?>(null) }
    var arrival by remember(service.id) { mutableStateOf<String?>(null) }
    // Remembered per ride so that an armed navigation survives recompositions until the lifecycle
    // observer consumes it.
    val gate = remember(service.id) { PendingNavGate() }
    // Only three strings are passed here; statusErrorText also reads notFound and serverError from
    // the same object.
    val errors = StatusErrorStrings(
        unauthorized = stringResource(R.string.driver_ride_error_session),
        offline = stringResource(R.string.driver_ride_error_offline),
        generic = stringResource(R.string.driver_ride_error_generic),
    )
    val advancedText = stringResource(R.string.driver_ride_status_advanced)
    val backText = stringResource(R.string.driver_ride_status_back)

    // Rilettura: i servizi del giorno della corsa, fusi con la vista ottimistica. Un errore lascia
    // la vista com'è.
    suspend fun reload() {
        // The ride's own date is used when known, so a ride on another day is still found; without
        // a date it falls back to today.
        try {
            // If the ride is missing from that day's list nothing changes, but the finally block
            // still marks the screen loaded.
            val fresh = api.services(ride.date ?: today).services.firstOrNull { it.id == ride.id }
            if (fresh != null) {
                // Merged with the wall clock at merge time rather than with the composition's now,
                // because the reload may finish well after the last recomposition.
                val (merged, left) = DetailMerge.merge(ride, fresh, pending, Instant.now())
                ride = merged
                pending = left
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
        } finally {
            // Runs on success and on failure alike, so placeholders never stay forever and a 409
            // conflict lasts only until the reread finishes.
            loaded = true
            conflict = false
        }
    }

    fun launchPlan(plan: NavPlan) {
        when (plan) {
            // Only the Departure primary action produces a plan other than None; see navPlanAfter.
            NavPlan.None -> Unit
            is NavPlan.Now -> onNavigate(ride)
            // "Sto arrivando" su WhatsApp; il navigatore parte al ritorno nell'app.
            is NavPlan.AfterWhatsApp -> {
                val url = RideContact.whatsAppUrl(
                    ride,
                    onMyWayMessage(ride.guestLocale, driverName, ride.slotTime, ride.trackingUrl),
                )
                // Navigation is deferred only when a WhatsApp URL exists and an app actually took
                // the intent; then the gate is armed with the stop and the lifecycle observer
                // navigates on return. Otherwise the driver is sent to the navigator at once, so a
                // missing WhatsApp never blocks the departure.
                if (url != null && startView(context, Intent(Intent.ACTION_VIEW, Uri.parse(url)))) gate.arm(plan.stop) else onNavigate(ride)
            }
        }
    }

    // Ottimistico: il passo si vede subito (il checkpoint letto è ormai vecchio, l'azione segue il
    // passo); a invio riuscito il feedback, poi la rilettura.
    fun send(tap: StepTap, plan: NavPlan = NavPlan.None) {
        // A tap that stepTap rejects, such as one on a closed ride or a step that is neither next
        // nor last done, carries no status and does nothing.
        val status = tap.newStatus ?: return
        // Kept so that a failed send can restore the previous status and checkpoint.
        val before = ride
        // The checkpoint is cleared because it describes the old step; it comes back from the
        // backend on the reread.
        ride = ride.copy(corsaStatus = status, checkpoint = null)
        // Recorded before sending so that a reload finishing in between still keeps the optimistic
        // step.
        pending = pending.withStatus(status, tap.advancing, Instant.now())
        scope.launch {
            try {
                // A phase is found only when advancing and some phase maps to the new status;
                // moving back always goes through a plain setStatus without the confirm flow.
                val phase = CheckpointLogic.Phase.entries.firstOrNull { tap.advancing && CheckpointLogic.status(it) == status }
                if (phase == null) {
                    // The coroutine reads ride.id when it runs; the id cannot change because all
                    // state is keyed on it.
                    api.setStatus(ride.id, status)
                } else {
                    // For a forward phase step the send is wrapped by DriverActions.confirm, which
                    // is also given the callbacks to cancel this ride's alarm notification and to
                    // ask the shared store for a reload.
                    DriverActions.confirm(
                        phase = phase,
                        service = ride,
                        store = store,
                        send = { api.setStatus(ride.id, status) },
                        afterAccepted = { DriverAlarmNotifier.cancel(context, ride.id) },
                        reload = { store.reloadSoon(api) },
                    )
                }
                // The advanced or moved-back text is chosen from the tap direction and is cleared
                // after four seconds by the feedback effect.
                feedback = StepFeedback.Ok(if (tap.advancing) advancedText else backText)
                // Navigation or WhatsApp starts only after the status change succeeded, so a
                // failed departure never opens the navigator.
                launchPlan(plan)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Non inviato: torna il passo di prima e vince il backend alla rilettura.
                ride = ride.copy(corsaStatus = before.corsaStatus, checkpoint = before.checkpoint)
                // The pending status is dropped so that the reread shows the backend's status
                // instead of the rejected one.
                pending = pending.copy(hasStatus = false, corsaStatus = null, advancing = false)
                // Only a server error with code 409 sets the conflict; offline or other errors
                // keep the actions visible so the driver can retry.
                conflict = (e as? DriverApiException.Server)?.responseCode == 409
                feedback = StepFeedback.Error(statusErrorText(e, errors))
            }
            // Rereads after success and after failure, but not after cancellation, which was
            // rethrown above.
            reload()
        }
    }

    fun openSheet(which: RideSheet) {
        when (which) {
            // Both a successful declaration and a refusal reread the ride, since either may have
            // changed the late data on the backend.
            RideSheet.Late -> sheets.show {
                LateSheet(
                    service = ride,
                    driverName = driverName,
                    onSend = { minutes -> api.declareLate(ride.id, minutes) },
                    onSent = { scope.launch { reload() } },
                    onDismiss = sheets::hide,
                    onRefused = { scope.launch { reload() } },
                )
            }
            // On no-show the ride is marked at once and the pending record remembers it with a
            // timestamp, so a reread that still shows the old status does not undo it.
            RideSheet.NoShow -> sheets.show {
                NoShowSheetDr(
                    service = ride,
                    now = Instant.now(),
                    api = api,
                    onDone = {
                        sheets.hide()
                        ride = ride.copy(status = "no_show")
                        pending = pending.copy(noShow = true).markedAt(Instant.now())
                        scope.launch { reload() }
                    },
                    onClose = sheets::hide,
                )
            }
            // Closing marks the drop-off step as done and, only when the response says collected
            // is true, the balance as collected; a null or false collected keeps the old balance
            // status.
            RideSheet.Collect -> sheets.show {
                CloseRideSheetDr(
                    service = ride,
                    api = api,
                    store = store,
                    onDone = { response ->
                        sheets.hide()
                        val collected = response.collected == true
                        ride = ride.copy(
                            corsaStatus = "pax_dropoff",
                            balanceStatus = if (collected) "collected" else ride.balanceStatus,
                        )
                        pending = pending.withStatus("pax_dropoff", advancing = true, at = Instant.now())
                            .copy(collected = collected)
                        scope.launch { reload() }
                    },
                    onClose = sheets::hide,
                )
            }
        }
    }

    // Runs once per ride id. The initial sheet is opened with the card passed in, before the first
    // reread, and only if DetailSheetPlan.initial allows it for that card and day.
    LaunchedEffect(service.id) {
        DetailSheetPlan.initial(sheet, service, today)?.let(::openSheet)
        reload()
    }
    // Orario d'arrivo stimato del volo/treno, se il backend lo conosce.
    val flight = ride.flightNumber?.takeIf { it.isNotEmpty() }
    val train = ride.trainNumber?.takeIf { it.isNotEmpty() }
    // Keyed on the numbers only, so the arrival is fetched again just when the flight or train
    // changes, not on every status change.
    LaunchedEffect(flight, train) {
        val day = ride.date ?: today
        // Any failure in the lookup leaves arrival null, so the card simply omits the arrival
        // line; a non-null estimate is converted with RideLivePills.romeTime.
        arrival = runCatching {
            when {
                flight != null -> api.flightStatus(flight, day).estimatedArrival
                train != null -> api.trainStatus(train, day, ride.trainCarrier.orEmpty()).estimatedArrival
                else -> null
            }
        }.getOrNull()?.let(RideLivePills::romeTime)
    }
    // Each new feedback value restarts the effect, and with it the four-second timer; a null value
    // just ends it.
    LaunchedEffect(feedback) {
        if (feedback != null) {
            delay(4_000)
            feedback = null
        }
    }
    // La capsula Ufficio si riferisce a questa corsa finché è a schermo.
    DisposableEffect(ride) {
        nav.contextRide = ride
        // Cleared only if it still points at this ride, so another screen that has set its own
        // ride is not overwritten.
        onDispose { if (nav.contextRide?.id == ride.id) nav.contextRide = null }
    }
    val view = LocalView.current
    DisposableEffect(view) {
        // Set when the view enters; undoing it on dispose is left to the object returned below.
        view.keepScreenOn = true
        KeepScreenOnDisposable(view)
    }
    // Uscita verso WhatsApp e ritorno: solo allora parte la navigazione armata.
    val owner = LocalLifecycleOwner.current
    // ON_STOP marks that the app was left and ON_START asks the gate whether a navigation is due;
    // a non-null answer navigates to the current ride.
    DisposableEffect(owner, gate) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) gate.didLeaveApp()
            if (event == Lifecycle.Event.ON_START) gate.didReturn()?.let { onNavigate(ride) }
        }
        owner.lifecycle.addObserver(observer)
        // Removing the observer on dispose stops a left screen from navigating when the app
        // returns.
        onDispose { owner.lifecycle.removeObserver(observer) }
    }
    // Back closes the live map while it is open; otherwise back is left to the rest of the app.
    BackHandler(enabled = liveKind != null) { liveKind = null }

    // The Box lets the live vehicle map draw over the whole body while liveKind is set.
    Box(Modifier.fillMaxSize()) {
        RideDetailBody(
            ride = ride,
            now = now,
            today = today,
            isPlaceholder = !loaded,
            versionConflict = conflict,
            feedback = feedback,
            actions = DetailActions(
                onBack = onBack,
                onOffice = { nav.openOffice() },
                onStep = { i -> send(stepTap(ride, i)) },
                onPrimary = { phase ->
                    send(StepTap(CheckpointLogic.status(phase), advancing = true), navPlanAfter(phase, ride))
                },
                onNavigate = { onNavigate(ride) },
                onLate = { openSheet(RideSheet.Late) },
                onCollect = { openSheet(RideSheet.Collect) },
                onNoShow = { openSheet(RideSheet.NoShow) },
                onLiveMap = when {
                    // The lambda sets the map kind; a null onLiveMap tells the transport card to
                    // be neither clickable nor show a chevron.
                    flight != null -> { { liveKind = LiveVehicleKind.Flight(flight) } }
                    train != null -> { { liveKind = LiveVehicleKind.Train(train, ride.trainCarrier.orEmpty()) } }
                    else -> null
                },
            ),
            placeholder = ComposableSingletonsRideDetailScreenKt.placeholderBox,
            driverName = driverName,
            arrival = arrival,
        )
        // Closing the map sets liveKind back to null, the same as the back handler.
        liveKind?.let { kind ->
            LiveVehicleMapScreen(kind = kind, date = ride.date ?: today, api = api, onClose = { liveKind = null })
        }
    }
}

/**
 * Il corpo della scheda corsa. [now] e [today] sono l'ora e il giorno correnti;
 * [isPlaceholder] (prima lettura in corso) e [versionConflict] (passo rifiutato, si attende la
 * rilettura) mettono segnaposto [placeholder] al posto di stepper e azioni.
 */
@Composable
fun RideDetailBody(
    ride: ServiceCard,
    now: Instant,
    today: String,
    isPlaceholder: Boolean,
    versionConflict: Boolean,
    feedback: StepFeedback?,
    actions: DetailActions,
    placeholder: @Composable (Dp) -> Unit,
    driverName: String? = null,
    arrival: String? = null,
) {
    val dr = LocalDr.current
    val context = LocalContext.current
    // A closed ride hides the in-progress pill, the live route map, the next checkpoint line and
    // the navigate button.
    val closed = TodayPlan.isClosed(ride)
    val labels = DriverRideFlags.labels()
    Column(Modifier.fillMaxSize().background(dr.bg)) {
        DrTopBar(
            leading = { DrBackButton(stringResource(R.string.driver_ride_back), "driver-ride-back", actions.onBack) },
            onOffice = actions.onOffice,
        )
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            DrKicker(DetailSheetPlan.kicker(ride, Locale.getDefault()))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    ride.slotTime ?: "—",
                    style = TextStyle(color = dr.ink, fontSize = 34.sp, fontWeight = FontWeight.Bold, fontFeatureSettings = "tnum"),
                )
                // The in-progress pill is checked against the now passed in, so it can change only
                // when the caller recomposes.
                if (!closed && TodayPlan.inProgress(ride, now)) {
                    DrPill(stringResource(R.string.driver_ride_in_progress), tone = DrTone.Azure, compact = true)
                }
                // Una corsa chiusa dice come: no-show, all'ora del drop-off o senza orario.
                RideContact.closedKind(ride)?.let { kind ->
                    DrPill(
                        when (kind) {
                            RideContact.Closed.NoShow -> stringResource(R.string.driver_phase_no_show)
                            is RideContact.Closed.At -> stringResource(R.string.driver_closed_at, kind.hhmm)
                            RideContact.Closed.Plain -> stringResource(R.string.driver_closed_plain)
                        },
                        tone = if (kind == RideContact.Closed.NoShow) DrTone.Danger else DrTone.Ok,
                        compact = true,
                        modifier = Modifier.testTag("driver-ride-closed"),
                    )
                }
            }
            // The route prefers the short labels and falls back to the addresses; the info card
            // below uses the opposite order.
            DrRouteLines(from = ride.fromLabel ?: ride.pickupAddress ?: "—", to = ride.toLabel ?: ride.dropoffAddress ?: "—")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // A late pill appears only when LateMinutes gives a value for this ride.
                LateMinutes.pillMinutes(ride)?.let { minutes ->
                    DrPill(
                        stringResource(R.string.driver_late_pill, minutes),
                        icon = Icons.Outlined.Schedule,
                        tone = DrTone.Amber,
                        modifier = Modifier.testTag("driver-flag-late"),
                    )
                }
                if (DriverRideFlags.hasChildSeat(ride)) DrPill(labels.childSeatRequested, icon = Icons.Outlined.ChildCare)
                // A due balance and a collected amount are separate pills; the collected pill
                // needs an amount above zero and a status of collected or paid.
                CheckpointLogic.balanceDue(ride)?.let { due ->
                    DrPill(
                        stringResource(R.string.driver_ride_balance_due_line, drEuro(due)),
                        tone = DrTone.Amber,
                        modifier = Modifier.testTag("driver-ride-balance"),
                    )
                }
                val amount = ride.balanceAmount
                // For example an amount of 90.0 with status paid shows the collected pill, while
                // 0.0 or status due shows none.
                if (amount != null && amount > 0 && ride.balanceStatus in setOf("collected", "paid")) {
                    DrPill(
                        stringResource(R.string.driver_ride_collected_line, drEuro(amount)),
                        tone = DrTone.Ok,
                        modifier = Modifier.testTag("driver-ride-collected"),
                    )
                }
            }
            TransportCard(ride, arrival, actions.onLiveMap)

            DrCard {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    DrKicker(stringResource(R.string.driver_ride_client))
                    Text(ride.guestName ?: "—", style = TextStyle(color = dr.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold))
                    Text(
                        RideContact.phoneLine(ride, stringResource(R.string.driver_phone_unavailable)),
                        style = TextStyle(color = dr.muted, fontSize = 15.sp),
                    )
                    // Pax count always shows; luggage is added after a middle dot only when it is
                    // not blank.
                    Text(
                        listOfNotNull(stringResource(R.string.driver_pax_count, ride.pax), ride.luggage?.takeIf { it.isNotBlank() })
                            .joinToString(" · "),
                        style = TextStyle(color = dr.muted, fontSize = 15.sp),
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // The call button exists only when a tel URL can be built; both buttons
                        // share the row by weight.
                        RideContact.telUrl(ride)?.let { url ->
                            DrSecondaryButton(
                                stringResource(R.string.driver_ride_call),
                                Icons.Filled.Phone,
                                modifier = Modifier.weight(1f).testTag("driver-ride-call"),
                                onClick = { startView(context, Intent(Intent.ACTION_DIAL, Uri.parse(url))) },
                            )
                        }
                        // Rebuilt on each composition from the guest's locale, the driver name,
                        // the slot and the tracking URL.
                        val message = onMyWayMessage(ride.guestLocale, driverName, ride.slotTime, ride.trackingUrl)
                        // The WhatsApp button opens the same on-my-way message that the Departure
                        // plan sends.
                        RideContact.whatsAppUrl(ride, message)?.let { url ->
                            DrSecondaryButton(
                                stringResource(R.string.driver_ride_whatsapp),
                                Icons.AutoMirrored.Outlined.Chat,
                                modifier = Modifier.weight(1f).testTag("driver-ride-whatsapp"),
                                onClick = { startView(context, Intent(Intent.ACTION_VIEW, Uri.parse(url))) },
                            )
                        }
                    }
                }
            }

            DrCard {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Each line disappears when its value is null or blank, see InfoLine.
                    InfoLine(stringResource(R.string.driver_ride_pickup), ride.pickupAddress ?: ride.fromLabel)
                    InfoLine(stringResource(R.string.driver_ride_dropoff), ride.dropoffAddress ?: ride.toLabel)
                    InfoLine(labels.stop, DriverRideFlags.stopSummary(ride))
                    InfoLine(stringResource(R.string.driver_ride_agency), ride.agency)
                    InfoLine(stringResource(R.string.driver_ride_notes), ride.notes)
                }
            }

            // The live route map is shown only while the ride is open.
            if (!closed) DriverLiveRouteMap(ride)

            // Il prossimo passo dal checkpoint della corsa, in rosso se già scaduto.
            val dueAt = RideLivePills.parseInstant(ride.checkpoint?.dueAt)
            // The line shows only when the ride is open, a next phase exists and the due time
            // parses.
            CheckpointLogic.nextPhase(ride)?.takeIf { !closed && dueAt != null }?.let { phase ->
                val info = CheckpointInfo(phase, RideLivePills.romeTime(ride.checkpoint?.dueAt)!!, overdue = dueAt!!.isBefore(now))
                Text(
                    "${stringResource(R.string.driver_next_checkpoint_colon)} ${drPhaseLabel(info.phase)} · ${info.due}",
                    modifier = Modifier.testTag("driver-ride-next-checkpoint"),
                    style = TextStyle(color = if (info.overdue) dr.danger else dr.muted, fontSize = 15.sp),
                )
            }
            // Stepper: tocco sul passo successivo = avanza, sull'ultimo fatto = indietro (stepTap).
            if (isPlaceholder) {
                placeholder(64.dp)
            } else {
                Box {
                    // The index is -1 when the status is null or not in STEPS, which the stepper
                    // receives as it is.
                    DrStatusStepper(currentIndex = STEPS.indexOf(ride.corsaStatus), times = stepperDoneTimes(ride))
                    // A row of equal-width transparent boxes covers the stepper, one per step, and
                    // maps a tap on slot i to onStep(i).
                    Row(Modifier.matchParentSize()) {
                        STEPS.indices.forEach { i ->
                            Box(
                                Modifier.weight(1f).fillMaxHeight()
                                    .clickable { actions.onStep(i) }
                                    .testTag("driver-ride-step-$i"),
                            )
                        }
                    }
                }
            }
            feedback?.let {
                Text(
                    it.text,
                    modifier = Modifier.testTag("driver-ride-feedback"),
                    style = TextStyle(color = if (it is StepFeedback.Error) dr.danger else dr.ok, fontSize = 14.sp),
                )
            }

            // Loading and a 409 conflict both replace the primary action with a placeholder so a
            // stale step cannot be sent again.
            if (isPlaceholder || versionConflict) {
                placeholder(56.dp)
            } else {
                val phase = DetailSheetPlan.actionPhase(ride)
                when {
                    // The close button wins over the phase action whenever DetailSheetPlan says
                    // the ride can be closed.
                    DetailSheetPlan.showsCloseButton(ride) -> DrPrimaryButton(
                        stringResource(R.string.driver_close_title),
                        modifier = Modifier.testTag("driver-ride-collect"),
                        onClick = actions.onCollect,
                    )
                    phase != null -> DrPrimaryButton(
                        drPrimaryTitle(phase),
                        modifier = Modifier.testTag("driver-ride-primary"),
                        onClick = { actions.onPrimary(phase) },
                    )
                }
            }
            if (!closed) {
                DrOutlineButton(
                    stringResource(R.string.driver_navigate),
                    Icons.Filled.Directions,
                    dr.azure,
                    modifier = Modifier.testTag("driver-ride-navigate"),
                    onClick = { actions.onNavigate(navigationButtonStop(ride.corsaStatus)) },
                )
            }
            // The late button depends only on LateMinutes.canDeclare, not on the closed state
            // checked above.
            if (LateMinutes.canDeclare(ride)) {
                DrOutlineButton(
                    stringResource(R.string.driver_late_title),
                    Icons.Outlined.Schedule,
                    dr.amber,
                    modifier = Modifier.testTag("driver-ride-late"),
                    onClick = actions.onLate,
                )
            }
            // The no-show check uses today's key: allowed shows the button, blocked shows the
            // reason text, hidden shows nothing.
            when (val noShow = DetailSheetPlan.noShow(ride, today)) {
                DetailSheetPlan.NoShow.Allowed -> DrOutlineButton(
                    stringResource(R.string.driver_noshow_title),
                    Icons.Outlined.PersonOff,
                    dr.danger,
                    modifier = Modifier.testTag("driver-ride-noshow"),
                    onClick = actions.onNoShow,
                )
                is DetailSheetPlan.NoShow.Blocked -> Text(
                    noShow.reason,
                    modifier = Modifier.testTag("driver-ride-noshow-blocked"),
                    style = TextStyle(color = dr.muted, fontSize = 14.sp),
                )
                DetailSheetPlan.NoShow.Hidden -> Unit
            }
        }
    }
}

/** Volo o treno (il volo ha la precedenza): numero, badge stato, arrivo stimato; tocco → mappa live. */
@Composable
private fun TransportCard(ride: ServiceCard, arrival: String?, onLiveMap: (() -> Unit)?) {
    val dr = LocalDr.current
    val flight = ride.flightNumber?.takeIf { it.isNotEmpty() }
    // Returns before drawing anything when there is neither a flight nor a train number, so the
    // card is absent.
    val number = flight ?: ride.trainNumber?.takeIf { it.isNotEmpty() } ?: return
    val badge = if (flight != null) {
        // The first argument tells transportBadge whether the vehicle is a train; flight data goes
        // with false, train data with true.
        DetailSheetPlan.transportBadge(false, ride.flightStatus, ride.flightDelayMinutes)
    } else {
        DetailSheetPlan.transportBadge(true, ride.trainStatus, ride.trainDelayMinutes)
    }
    // Taps are enabled only when a live map can be opened.
    DrCard(Modifier.testTag("driver-ride-transport").clickable(enabled = onLiveMap != null) { onLiveMap?.invoke() }) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Icon(if (flight != null) Icons.Filled.Flight else Icons.Filled.Train, null, Modifier.size(18.dp), tint = dr.azure)
            Text(
                stringResource(if (flight != null) R.string.driver_ride_flight else R.string.driver_ride_train, number),
                modifier = Modifier.weight(1f),
                style = TextStyle(color = dr.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
            )
            // The badge pill is omitted when transportBadge returns null.
            badge?.let { DrPill(drTransportBadgeText(it), tone = it.tone.drTone(), compact = true) }
            if (onLiveMap != null) Icon(Icons.Filled.ChevronRight, null, Modifier.size(18.dp), tint = dr.faint)
        }
        // The arrival line reads lands for a flight and arrives for a train.
        arrival?.let {
            Text(
                stringResource(if (flight != null) R.string.driver_ride_lands else R.string.driver_ride_arrives, it),
                modifier = Modifier.padding(top = 6.dp),
                style = TextStyle(color = dr.muted, fontSize = 14.sp),
            )
        }
    }
}

/** Etichetta e valore; niente se il valore manca. */
@Composable
private fun InfoLine(label: String, value: String?) {
    // A null, empty or blank value draws nothing, not even the label.
    val text = value?.takeIf { it.isNotBlank() } ?: return
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        DrKicker(label)
        Text(text, style = TextStyle(color = LocalDr.current.ink, fontSize = 16.sp))
    }
}

/** Il tono Dr del badge: Info diventa azzurro. */
internal fun DetailSheetPlan.BadgeTone.drTone(): DrTone = when (this) {
    // Every badge tone maps to exactly one Dr tone, so adding a tone to BadgeTone makes this when
    // fail to compile.
    DetailSheetPlan.BadgeTone.Ok -> DrTone.Ok
    DetailSheetPlan.BadgeTone.Info -> DrTone.Azure
    DetailSheetPlan.BadgeTone.Amber -> DrTone.Amber
    DetailSheetPlan.BadgeTone.Danger -> DrTone.Danger
}

/** Tappa del pulsante Naviga: il dropoff solo a passeggero a bordo, altrimenti il ritiro. */
internal fun navigationButtonStop(corsaStatus: String?): NavStop =
    if (corsaStatus == "pax_onboard") NavStop.DROPOFF else NavStop.PICKUP

/** Catena dei passi, nell'ordine dello stepper. */
private val STEPS = CheckpointLogic.Phase.entries.map(CheckpointLogic::status)

/**
 * Tocco sul passo [index]: il successivo avanza, l'ultimo fatto torna al precedente; il drop-off
 * passa dalla chiusura, e una corsa chiusa non si tocca.
 */
private fun stepTap(s: ServiceCard, index: Int): StepTap {
    // indexOf gives -1 for an unknown or null status, so only index 0 can be advanced then.
    val current = STEPS.indexOf(s.corsaStatus)
    return when {
        // Checked first, so no tap on a closed ride ever produces a status.
        TodayPlan.isClosed(s) -> StepTap(null, advancing = false)
        // Advances only to the very next step and never to the last one, which is reached only
        // through the closing sheet; with current 1, tapping 2 advances if 2 is below the last
        // index.
        index == current + 1 && index < STEPS.lastIndex -> StepTap(STEPS[index], advancing = true)
        // Tapping the last done step goes back one, for example current 2 tapped at 2 gives
        // STEPS[1]; the first step cannot go back.
        index == current && index > 0 -> StepTap(STEPS[index - 1], advancing = false)
        else -> StepTap(null, advancing = false)
    }
}

/** Alla partenza: "sto arrivando" su WhatsApp e poi navigazione, o subito se l'ospite non ha numero. */
private fun navPlanAfter(phase: CheckpointLogic.Phase, ride: ServiceCard): NavPlan = when {
    // Only Departure carries a plan; every other primary phase just sends the status.
    phase != CheckpointLogic.Phase.Departure -> NavPlan.None
    // The tel URL is the test for a guest number; if no WhatsApp URL or app turns up later,
    // launchPlan still navigates at once.
    RideContact.telUrl(ride) != null -> NavPlan.AfterWhatsApp(navigationButtonStop(ride.corsaStatus))
    else -> NavPlan.Now(navigationButtonStop(ride.corsaStatus))
}

/**
 * Maps the screen's string set into UserMessageStrings and lets userMessage choose the text from
 * the kind of error.
 */
private fun statusErrorText(e: Throwable, s: StatusErrorStrings): String = userMessage(
    e,
    UserMessageStrings(
        unauthorized = s.unauthorized,
        offline = s.offline,
        generic = s.generic,
        notFound = s.notFound,
        serverError = s.serverError,
    ),
)

/** true se un'app ha preso l'intent. */
internal fun startView(context: Context, intent: Intent): Boolean =
    runCatching { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.isSuccess

/**
 * Sample card with a flight number, a balance still due, a child seat and a departure checkpoint
 * already done, so the transport card, the balance pill and a stepper time all have data.
 */
internal val previewRide = ServiceCard(
    id = "srv-preview",
    status = "confirmed",
    corsaStatus = "on_the_way",
    date = "2026-10-09",
    slotTime = "18:30",
    fromLabel = "Aeroporto di Napoli",
    toLabel = "Amalfi",
    pickupAddress = "Aeroporto di Napoli, Arrivi",
    dropoffAddress = "Hotel Santa Caterina, Amalfi",
    pax = 3,
    luggage = "3 valigie",
    childSeat = true,
    guestName = "Giulia Marino",
    guestPhone = "+39 333 123 4567",
    guestLocale = "it",
    refCode = "BK-2604",
    source = "bk",
    flightNumber = "BA2604",
    flightStatus = "active",
    flightDelayMinutes = 15,
    balanceAmount = 90.0,
    balanceStatus = "due",
    checkpointDone = listOf(RideLiveDone(phase = "departure", at = "2026-10-09T16:02:00Z")),
)
