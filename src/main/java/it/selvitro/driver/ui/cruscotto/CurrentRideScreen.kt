/*
 * Builds the Today dashboard from the rides held in the live store: it keeps the rides dated
 * today, picks the current one, and shows a loading box, the current ride card with the rest of
 * the day, a day-done card or an empty-day card. Pull-to-refresh runs reloadRide, which holds the
 * refreshing flag true only while store.reload runs. The current ride card finds the next phase
 * not yet confirmed locally and sends the primary button either to the close sheet or to
 * DriverActions.confirm, tracking busy and error state per ride id. Quick actions open the dialer,
 * WhatsApp, the late sheet or the no-show sheet, and the sheet callbacks reload the store after a
 * send. Notice is the shared centred card behind the error, done and empty states.
 */
package it.selvitro.driver.ui.cruscotto

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.outlined.EventAvailable
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.PersonOff
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.core.model.RideLivePills
import it.selvitro.core.model.ServiceCard
import it.selvitro.driver.R
import it.selvitro.driver.data.DriverApi
import it.selvitro.driver.logic.CheckpointLogic
import it.selvitro.driver.logic.DayPlan
import it.selvitro.driver.logic.DetailSheetPlan
import it.selvitro.driver.logic.LateMinutes
import it.selvitro.driver.logic.RideContact
import it.selvitro.driver.logic.TodayPlan
import it.selvitro.driver.shell.DriverActions
import it.selvitro.driver.shell.DriverLiveStore
import it.selvitro.driver.shell.DriverNav
import it.selvitro.driver.ui.DrRideBadges
import it.selvitro.driver.ui.DriverRideRow
import it.selvitro.driver.ui.DriverRideRowStyle
import it.selvitro.driver.ui.LateSheet
import it.selvitro.driver.ui.LoadingBox
import it.selvitro.driver.ui.driverRideHasBadges
import it.selvitro.driver.ui.rememberUserMessage
import it.selvitro.driver.ui.startView
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Il cruscotto di Oggi: la corsa corrente col suo passo primario, il resto della giornata,
 * la chiusura di giornata, nessuna corsa o errore di caricamento. Il caricamento lo avvia la
 * shell; qui si legge [store], e il trascinamento in basso lo ripete ([reloadRide]).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CurrentRideScreen(
    store: DriverLiveStore,
    api: DriverApi,
    nav: DriverNav,
    driverName: String,
    now: Instant,
    onNavigate: (ServiceCard) -> Unit,
    banner: @Composable () -> Unit,
) {
    val dr = LocalDr.current
    val scope = rememberCoroutineScope()
    // Only reloadRide changes this flag; the retry button below reloads without it, so no pull
    // indicator appears on retry.
    val refreshing = remember { mutableStateOf(false) }
    // Null means the rides have not loaded yet, which the when below keeps apart from a loaded but
    // empty list.
    val all = store.rides
    // Offset 0 with now gives the key compared to each ride's date; the no-show check in the card
    // calls it the same way.
    val todayKey = DayPlan.dayKey(0, now)
    // orEmpty makes today an empty list while loading, so the filter never sees null.
    val today = all.orEmpty().filter { it.date == todayKey }
    // Null both before the first load and when no ride of today is current; the when below checks
    // all == null first to tell these apart.
    val current = all?.let { TodayPlan.current(it, today, now) }
    // La capsula Ufficio apre sulla corsa corrente.
    LaunchedEffect(current) { nav.contextRide = current }
    StatusBarIcons(dr.isNight)

    // The top bar stays fixed and the pull-to-refresh area takes the remaining height through
    // weight(1f).
    Column(Modifier.fillMaxSize().background(dr.bg)) {
        Box(Modifier.statusBarsPadding()) {
            // Read here because stringResource is composable and cannot be called inside the
            // non-composable semantics block below.
            val profile = stringResource(R.string.driver_profile)
            DrTopBar(
                leading = {
                    Box(
                        Modifier.clip(CircleShape)
                            .clickable(role = Role.Button, onClick = nav::openProfile)
                            .testTag("driver-avatar")
                            .semantics { contentDescription = profile },
                    ) { DrAvatar(driverName) }
                },
                onOffice = nav::openOffice,
            )
        }
        // Pulling down launches reloadRide in the screen's scope, so leaving the screen cancels
        // the reload and the finally block still clears the flag.
        PullToRefreshBox(
            isRefreshing = refreshing.value,
            onRefresh = { scope.launch { reloadRide(store, api, refreshing) } },
            modifier = Modifier.weight(1f).fillMaxWidth(),
        ) {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).testTag("driver-today-scroll")
                    .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // The banner slot comes first, above the greeting and any error.
                banner()
                // substringBefore keeps only the first word: "Mario Rossi" becomes "Mario", and a
                // name with no space is used whole.
                Text(
                    stringResource(R.string.driver_today_greeting, driverName.substringBefore(' ')),
                    Modifier.semantics { heading() },
                    style = TextStyle(color = dr.ink, fontSize = 28.sp, fontWeight = FontWeight.Bold),
                )
                // An error after a good load stays above the rides already shown.
                if (store.error != null) {
                    // The error card has no message line, only the retry button, which calls
                    // store.reload directly.
                    Notice(Icons.Outlined.WarningAmber, dr.amber, stringResource(R.string.driver_today_load_error), null, "driver-today-error") {
                        DrSecondaryButton(
                            text = stringResource(R.string.driver_retry),
                            icon = Icons.Filled.Refresh,
                            onClick = { scope.launch { store.reload(api) } },
                        )
                    }
                }
                when {
                    // With no rides and an error, nothing is drawn here and the error card above
                    // stands alone; with no rides and no error, the loading box shows.
                    all == null -> if (store.error == null) LoadingBox()
                    current != null -> {
                        CurrentRideCard(current, now, driverName, api, store, nav, onNavigate)
                        // The rides of today that follow the current one; LaterRides shows its own
                        // empty text if the list is empty.
                        LaterRides(CheckpointLogic.later(today, current), nav)
                    }
                    // current is null only when every ride of today is closed, or there is none.
                    else -> TodayPlan.finishedCount(today)?.let { done ->
                        Notice(
                            Icons.Filled.CheckCircle, dr.ok, stringResource(R.string.driver_day_done),
                            pluralStringResource(R.plurals.driver_rides_completed, done, done), "driver-day-done",
                        )
                    } ?: Notice(
                        Icons.Outlined.EventAvailable, dr.azure, stringResource(R.string.driver_today_no_rides),
                        stringResource(R.string.driver_today_no_rides_message), "driver-today-empty",
                    )
                }
            }
        }
    }
}

/**
 * Wraps store.reload with the pull indicator flag; exceptions from reload are not caught here and
 * reach the launching coroutine.
 */
private suspend fun reloadRide(
    store: DriverLiveStore,
    api: DriverApi,
    refreshing: MutableState<Boolean>,
) {
    // Set before the reload starts so the indicator is already shown while the request is in
    // flight.
    refreshing.value = true
    try {
        store.reload(api)
    } finally {
        // Runs even when reload throws or is cancelled; the flag never sticks.
        refreshing.value = false
    }
}

/** La corsa corrente: orario e conto alla rovescia, tratta, ospite, badge, passo primario e azioni. */
@Composable
private fun CurrentRideCard(
    ride: ServiceCard,
    now: Instant,
    driverName: String,
    api: DriverApi,
    store: DriverLiveStore,
    nav: DriverNav,
    onNavigate: (ServiceCard) -> Unit,
) {
    val dr = LocalDr.current
    val sheets = LocalDrSheets.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val message = rememberUserMessage()
    // Keyed on ride.id, so when a different ride becomes current the spinner and the old error are
    // dropped.
    var busy by remember(ride.id) { mutableStateOf(false) }
    var error by remember(ride.id) { mutableStateOf<String?>(null) }
    // A phase confirmed from here counts as done until the reload brings the new state.
    val phase = TodayPlan.primaryPhase(ride)?.let { p ->
        CheckpointLogic.Phase.entries.drop(p.ordinal).firstOrNull { !store.isConfirmed(ride.id, it) }
    }
    // Tapping anywhere on the card opens the ride detail; the buttons inside take their own taps.
    DrCard(Modifier.clickable(role = Role.Button) { nav.openRide(ride, null) }.testTag("driver-current-ride")) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            DrKicker(stringResource(R.string.driver_today_next_ride))
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // tnum asks for tabular figures so the digits keep equal width; a missing slot
                // time shows a dash.
                Text(
                    ride.slotTime ?: "—",
                    style = TextStyle(color = dr.ink, fontSize = 40.sp, fontWeight = FontWeight.Light, fontFeatureSettings = "tnum"),
                )
                // No countdown text when DayPlan.countdown returns null.
                DayPlan.countdown(ride, now)?.let {
                    Text(
                        drCountdown(it),
                        Modifier.padding(bottom = 8.dp).testTag("driver-countdown"),
                        style = TextStyle(color = dr.azure, fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
                    )
                }
            }
            // Each missing end of the route shows a dash rather than hiding the line.
            DrRouteLines(ride.fromLabel ?: "—", ride.toLabel ?: "—")
            Text(drGuestLine(ride), style = TextStyle(color = dr.muted, fontSize = 15.sp))
            if (driverRideHasBadges(ride)) DrRideBadges(ride)
            // phase comes from the line above: if primaryPhase returns p, drop(p.ordinal) starts
            // the phase list at p and firstOrNull takes the first one not confirmed in the store;
            // if p and every phase after it are confirmed, phase is null and no primary button
            // shows.
            if (phase != null) {
                // The confirm hint appears only when the checkpoint has an alertAt that parses; a
                // null minutes count from confirmWithinMinutes switches to the confirm-now text.
                RideLivePills.parseInstant(ride.checkpoint?.alertAt)?.let { alertAt ->
                    val minutes = TodayPlan.confirmWithinMinutes(alertAt, now)
                    Text(
                        if (minutes != null) stringResource(R.string.driver_confirm_within, minutes)
                        else stringResource(R.string.driver_confirm_now),
                        Modifier.testTag("driver-confirm-within"),
                        style = TextStyle(color = dr.amber, fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
                    )
                }
                // While busy the button shows its loading state for the confirm started below.
                DrPrimaryButton(
                    text = drPrimaryTitle(phase),
                    modifier = Modifier.testTag("driver-primary-step"),
                    loading = busy,
                ) {
                    // confirmRoute picks between opening the close sheet and confirming the phase
                    // straight through the API.
                    when (TodayPlan.confirmRoute(phase, ride)) {
                        // Drop-off closes the ride through the close sheet.
                        TodayPlan.ConfirmRoute.CloseSheet -> sheets.show {
                            // Both callbacks only hide the sheet; the sheet receives the store
                            // itself.
                            CloseRideSheetDr(ride, api, store, onDone = { sheets.hide() }, onClose = sheets::hide)
                        }
                        TodayPlan.ConfirmRoute.Confirm -> {
                            // Set before launching so the spinner shows at once, before the
                            // coroutine starts.
                            busy = true
                            scope.launch {
                                try {
                                    // A successful confirm clears any earlier error on the next
                                    // line.
                                    DriverActions.confirm(phase, ride, api, store, context)
                                    error = null
                                } catch (e: CancellationException) {
                                    // Rethrown so a cancelled coroutine stays cancelled instead of
                                    // showing up as an error text.
                                    throw e
                                } catch (e: Exception) {
                                    // Any other failure becomes user text through
                                    // rememberUserMessage and is shown under the button.
                                    error = message(e)
                                } finally {
                                    // Cleared on success, failure and cancellation alike.
                                    busy = false
                                }
                            }
                        }
                    }
                }
                // The error stays until the next successful confirm or until another ride becomes
                // current.
                error?.let { Text(it, Modifier.testTag("driver-step-error"), style = TextStyle(color = dr.danger, fontSize = 13.sp)) }
            }
            // Azioni rapide: chiamata, WhatsApp, ritardo e no-show vanno al backend come dalla scheda.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                // No call button when telUrl returns null; ACTION_DIAL opens the dialer with the
                // number without placing the call.
                RideContact.telUrl(ride)?.let { url ->
                    DrRoundIconButton(stringResource(R.string.driver_row_call), Icons.Filled.Phone) {
                        startView(context, Intent(Intent.ACTION_DIAL, Uri.parse(url)))
                    }
                }
                // A blank driver name switches to the intro text that takes no name.
                val intro = if (driverName.isBlank()) stringResource(R.string.driver_whatsapp_intro_anon)
                else stringResource(R.string.driver_whatsapp_intro, driverName)
                // No WhatsApp button when whatsAppUrl returns null.
                RideContact.whatsAppUrl(ride, intro)?.let { url ->
                    DrRoundIconButton(stringResource(R.string.driver_row_whatsapp), Icons.AutoMirrored.Outlined.Chat) {
                        startView(context, Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    }
                }
                if (LateMinutes.canDeclare(ride)) {
                    DrRoundIconButton(stringResource(R.string.driver_late_title), Icons.Outlined.Schedule) {
                        // onSend sends the minutes through declareLateService; both onSent and
                        // onRefused reload the store so the card shows the backend's state.
                        sheets.show {
                            LateSheet(
                                service = ride,
                                driverName = driverName,
                                onSend = { minutes -> declareLateService(api, ride, minutes) },
                                onSent = { scope.launch { store.reload(api) } },
                                onDismiss = openLateHideAction(sheets),
                                onRefused = { scope.launch { store.reload(api) } },
                            )
                        }
                    }
                }
                // The no-show button needs both checks: offersNoShow on the ride and an Allowed
                // verdict from DetailSheetPlan for today's key.
                if (CheckpointLogic.offersNoShow(ride) &&
                    DetailSheetPlan.noShow(ride, DayPlan.dayKey(0, now)) == DetailSheetPlan.NoShow.Allowed
                ) {
                    DrRoundIconButton(stringResource(R.string.driver_no_show_short), Icons.Outlined.PersonOff) {
                        sheets.show {
                            // now here reads the clock when the sheet content composes, not the
                            // screen's now parameter; onDone hides the sheet before reloading.
                            NoShowSheetDr(
                                service = ride,
                                now = Instant.now(),
                                api = api,
                                onDone = {
                                    sheets.hide()
                                    scope.launch { store.reload(api) }
                                },
                                onClose = sheets::hide,
                            )
                        }
                    }
                }
            }
            // Both buttons take weight(1f), so they split the row width equally.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                DrSecondaryButton(
                    text = stringResource(R.string.driver_navigate),
                    icon = Icons.Filled.Navigation,
                    modifier = Modifier.weight(1f),
                    onClick = { onNavigate(ride) },
                )
                DrSecondaryButton(
                    text = stringResource(R.string.driver_today_ride_detail),
                    icon = Icons.Outlined.Info,
                    modifier = Modifier.weight(1f),
                    onClick = { nav.openRide(ride, null) },
                )
            }
        }
    }
}

/**
 * Any exception from api.declareLate propagates to whoever invoked onSend.
 */
private suspend fun declareLateService(
    api: DriverApi,
    service: ServiceCard,
    minute: Int,
) {
    // minute is sent as given; no range check happens here.
    api.declareLate(service.id, minute)
}

/**
 * Nothing is hidden until the returned callback is invoked.
 */
private fun openLateHideAction(sheet: DrSheetState): () -> Unit = { sheet.hide() }

/** Il conto alla rovescia di [DayPlan.countdown] come testo. */
@Composable
private fun drCountdown(c: DayPlan.Countdown): String = when (c) {
    is DayPlan.Countdown.Days -> pluralStringResource(R.plurals.driver_countdown_days, c.d, c.d)
    is DayPlan.Countdown.Hours -> if (c.m == 0) stringResource(R.string.driver_countdown_hours, c.h)
    else stringResource(R.string.driver_countdown_hours_minutes, c.h, c.m)
    is DayPlan.Countdown.Minutes -> stringResource(R.string.driver_countdown_minutes, c.m)
    // Imminent is a single object, so it is matched without is; in the Hours branch above, h=2
    // with m=0 gives the hours-only text and h=2 with m=15 gives the hours-and-minutes text.
    DayPlan.Countdown.Imminent -> stringResource(R.string.driver_countdown_imminent)
}

/** Il resto della giornata dopo la corsa corrente, righe Cruscotto. */
@Composable
private fun LaterRides(later: List<ServiceCard>, nav: DriverNav) {
    val dr = LocalDr.current
    DrKicker(stringResource(R.string.driver_then))
    // With no later rides only the text shows and the function returns before drawing a card.
    if (later.isEmpty()) {
        Text(stringResource(R.string.driver_today_no_more_rides), style = TextStyle(color = dr.faint, fontSize = 15.sp))
        return
    }
    DrCard(padding = 0.dp) {
        later.forEachIndexed { i, s ->
            if (i > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(dr.hairline))
            // Each row opens its own ride detail with no extra argument, as the current card does.
            DriverRideRow(s, DriverRideRowStyle.Cruscotto, onClick = { nav.openRide(s, null) })
        }
    }
}

/** Card centrata con icona, titolo, messaggio facoltativo e un'azione facoltativa. */
@Composable
private fun Notice(
    icon: ImageVector,
    tint: Color,
    title: String,
    message: String?,
    tag: String,
    action: (@Composable () -> Unit)? = null,
) {
    val dr = LocalDr.current
    DrCard(Modifier.testTag(tag)) {
        Column(
            Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The icon has no content description; the title next to it carries the meaning.
            Icon(icon, null, Modifier.size(36.dp), tint = tint)
            Text(title, style = TextStyle(color = dr.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center))
            // Title always shows; the message line and the action below appear only when given.
            message?.let { Text(it, style = TextStyle(color = dr.muted, fontSize = 15.sp, textAlign = TextAlign.Center)) }
            action?.invoke()
        }
    }
}
