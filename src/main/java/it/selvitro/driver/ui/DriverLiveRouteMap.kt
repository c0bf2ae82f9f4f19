/*
 * Shows a driver's map card with a driving route from the device's current position to the
 * service's next stop, and an estimated arrival time checked against the scheduled pickup. On
 * first composition it asks for fine location if it is not yet granted. Once granted, an effect
 * reads the position, resolves the pickup or dropoff coordinate and requests a route. It stores
 * the polyline, destination and ETA in remembered state that drives the camera, the pin and the
 * bottom banner. If permission is denied, no position is found or the stop cannot be resolved, the
 * whole card becomes ServiceRouteMap; isEtaLate, etaBannerText and hhmm hold the time rules, all
 * in the Europe/Rome zone.
 */
package it.selvitro.driver.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.outlined.WavingHand
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.JointType
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.RoundCap
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.Task
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MarkerComposable
import com.google.maps.android.compose.Polyline
import com.google.maps.android.compose.rememberCameraPositionState
import com.google.maps.android.compose.rememberMarkerState
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.v2.NccPill
import it.selvitro.core.design.v2.NccRadius
import it.selvitro.core.maps.BK_INTERACTIVE_MAP_UI_SETTINGS
import it.selvitro.core.maps.ServiceRouteMap
import it.selvitro.core.maps.appSigningCertSha1
import it.selvitro.core.maps.bkLiveMapProperties
import it.selvitro.core.maps.computeRoute
import it.selvitro.core.maps.fitCamera
import it.selvitro.core.maps.mapsApiKey
import it.selvitro.core.maps.resolveCoordinate
import it.selvitro.core.model.ServiceCard
import it.selvitro.driver.R
import kotlinx.coroutines.suspendCancellableCoroutine
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.coroutines.resume

/**
 * Mappa driver con il percorso dalla posizione attuale dell'autista alla destinazione
 * del servizio (ritiro o arrivo). Se posizione o destinazione non sono disponibili usa
 * [ServiceRouteMap] come fallback.
 */
@Composable
fun DriverLiveRouteMap(service: ServiceCard, modifier: Modifier = Modifier, height: Dp = 210.dp) {
    val context = LocalContext.current
    // Seeded from the current grant so an already granted permission skips the request below;
    // after that only the launcher callback changes it.
    var hasPermission by remember { mutableStateOf(hasFineLocation(context)) }
    // Set when permission is denied or any lookup step fails; while true the composable draws only
    // ServiceRouteMap.
    var noLocationFallback by remember { mutableStateOf(false) }
    // Becomes true after the first routing attempt, successful or not, and is never set back to
    // false, so later reruns keep showing the last banner instead of the loading pill.
    var computed by remember { mutableStateOf(false) }
    var route by remember { mutableStateOf<List<LatLng>>(emptyList()) }
    var destination by remember { mutableStateOf<LatLng?>(null) }
    // Absolute epoch milliseconds of the predicted arrival, not a duration; null means there is no
    // usable route.
    var etaMs by remember { mutableStateOf<Long?>(null) }
    // Starts as true, so until the effect has run the pin and banner treat the target as the
    // pickup.
    var targetIsPickup by remember { mutableStateOf(true) }

    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        hasPermission = granted
        if (!granted) noLocationFallback = true
    }
    // Runs once when the composable enters composition; a denial in the launcher callback switches
    // the card to the fallback map.
    LaunchedEffect(Unit) { if (!hasPermission) launcher.launch(Manifest.permission.ACCESS_FINE_LOCATION) }

    // The effect below is keyed on this value and on the permission, so a change in either reruns
    // the whole lookup from a fresh position.
    val stop = navigationButtonStop(service.corsaStatus)
    LaunchedEffect(hasPermission, stop) {
        if (!hasPermission) return@LaunchedEffect
        // Cleared first so a rerun after an earlier failure can show the live map again; each
        // failing step below sets it back.
        noLocationFallback = false
        val origin = currentLocation(context) ?: run {
            noLocationFallback = true
            return@LaunchedEffect
        }
        // Only the status "pax_onboard" routes to the dropoff; any other status routes to the
        // pickup.
        val toDropoff = service.corsaStatus == "pax_onboard"
        targetIsPickup = !toDropoff
        val addr = if (toDropoff) service.dropoffAddress else service.pickupAddress
        val label = if (toDropoff) service.toLabel else service.fromLabel
        val dest = resolveCoordinate(context, addr, label) ?: run {
            noLocationFallback = true
            return@LaunchedEffect
        }
        // Stored before routing so the pin appears and the camera centres on it even when the
        // route request fails.
        destination = dest
        val routed = computeRoute(
            origin,
            dest,
            mapsApiKey(context),
            context.packageName,
            appSigningCertSha1(context),
        )
        // A route needs at least two points to draw; otherwise the earlier route is dropped (the
        // camera centres on the destination) and computed is still set, so the loading pill goes
        // away and the banner shows nothing because etaMs is null.
        if (routed != null && routed.polyline.size >= 2) {
            route = routed.polyline
            // Example: a duration of 600 seconds puts the ETA 600_000 ms after the moment the
            // route result came back.
            etaMs = System.currentTimeMillis() + routed.durationSeconds * 1000L
            computed = true
        } else {
            route = emptyList()
            etaMs = null
            computed = true
        }
    }

    if (noLocationFallback) {
        ServiceRouteMap(service, modifier)
        return
    }

    // Only a pickup has a schedule to compare against; for the dropoff this is null, so isEtaLate
    // is false and the colour stays ok.
    val scheduled = if (targetIsPickup) service.scheduledStart else null
    val late = isEtaLate(etaMs, scheduled)
    val etaColor = if (late) BkColor.amber else BkColor.ok
    val shape = RoundedCornerShape(NccRadius.card)
    // Both text holders are built on each recomposition and passed down as values; pinTexts is
    // also one of the marker keys below.
    val pinTexts = ArrivalPinTexts(
        pickup = stringResource(R.string.driver_map_pin_pickup),
        arrival = stringResource(R.string.driver_map_pin_arrival),
        eta = stringResource(R.string.driver_map_eta),
    )
    val etaTexts = EtaBannerTexts(
        arrival = stringResource(R.string.driver_map_eta_arrival),
        late = stringResource(R.string.driver_map_eta_late),
        onTime = stringResource(R.string.driver_map_eta_on_time),
    )

    // The empty initializer leaves the camera at its default position until one of the effects
    // below moves it.
    val camera = rememberCameraPositionState {}
    val density = LocalDensity.current
    // The polyline width and the fit padding are given in pixels, so both are converted from dp
    // through the current density.
    val linePx = with(density) { 5.dp.toPx() }
    val fitPadding = with(density) { 24.dp.roundToPx() }

    // Without a drawable route the camera centres on the destination at zoom 12; this also happens
    // after a failed route, because route is emptied then.
    LaunchedEffect(destination, route) {
        val dest = destination ?: return@LaunchedEffect
        if (route.size < 2) {
            camera.position = CameraPosition.fromLatLngZoom(dest, 12f)
        }
    }
    // Once the route has two or more points, the camera fits all of them with fitPadding pixels of
    // margin.
    LaunchedEffect(route) {
        if (route.size >= 2) fitCamera(camera, route, fitPadding)
    }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .clip(shape)
            .border(1.dp, BkColor.line, shape)
            .testTag("driver-live-map"),
        contentAlignment = Alignment.TopStart,
    ) {
        GoogleMap(
            modifier = Modifier.fillMaxWidth().height(height),
            cameraPositionState = camera,
            properties = bkLiveMapProperties(hasPermission),
            uiSettings = BK_INTERACTIVE_MAP_UI_SETTINGS,
            onMapLoaded = { fitCamera(camera, route, fitPadding) },
        ) {
            destination?.let { point ->
                MarkerComposable(
                    keys = arrayOf(
                        targetIsPickup,
                        scheduled ?: LongZero,
                        etaMs ?: LongZero,
                        pinTexts,
                    ),
                    state = rememberMarkerState("arrival-$point", point),
                ) {
                    ArrivalPin(
                        targetIsPickup = targetIsPickup,
                        scheduledMs = scheduled,
                        etaMs = etaMs,
                        accent = etaColor,
                        texts = pinTexts,
                    )
                }
            }
            // Uses the same two-point minimum as the camera effects.
            if (route.size > 1) {
                Polyline(route, color = BkColor.azure, width = linePx, geodesic = false, jointType = JointType.ROUND, startCap = RoundCap(), endCap = RoundCap())
            }
        }
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 12.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The loading pill stays until the first routing attempt finishes; after that
            // EtaBanner may draw nothing when etaMs is null.
            if (!computed) LoadingPill() else EtaBanner(
                etaMs = etaMs,
                scheduledMs = scheduled,
                targetIsPickup = targetIsPickup,
                isLate = late,
                texts = etaTexts,
            )
        }
    }
}

@Composable
private fun LoadingPill() {
    // A small azure spinner next to a neutral pill carrying the "calculating" string.
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            strokeWidth = 2.dp,
            color = BkColor.azure,
        )
        NccPill(
            text = stringResource(R.string.driver_map_calculating),
            tone = BkChipTone.Neutral,
            modifier = Modifier.background(BkColor.card, RoundedCornerShape(NccRadius.chip)),
        )
    }
}

@Composable
private fun EtaBanner(
    etaMs: Long?,
    scheduledMs: Long?,
    targetIsPickup: Boolean,
    isLate: Boolean,
    texts: EtaBannerTexts,
) {
    // A failed route leaves etaMs null, so the banner area stays empty.
    if (etaMs == null) return
    NccPill(
        text = etaBannerText(etaMs, scheduledMs, targetIsPickup, texts),
        tone = if (isLate) BkChipTone.Amber else BkChipTone.Ok,
        icon = if (targetIsPickup) Icons.Outlined.WavingHand else Icons.Filled.Flag,
        modifier = Modifier.background(BkColor.card, RoundedCornerShape(NccRadius.chip)),
    )
}

/**
 * Late means the ETA is more than three minutes after the schedule: exactly 180_000 ms later is
 * still on time, and a missing value on either side is never late.
 */
fun isEtaLate(etaMs: Long?, scheduledMs: Long?): Boolean =
    etaMs != null && scheduledMs != null && etaMs - scheduledMs > 3 * 60_000L

fun etaBannerText(
    etaMs: Long,
    scheduledMs: Long?,
    targetIsPickup: Boolean,
    texts: EtaBannerTexts = EtaBannerTexts(),
): String {
    val eta = hhmm(etaMs)
    // Dropoffs, and pickups without a schedule, get only the arrival format filled with the ETA
    // time.
    if (!targetIsPickup || scheduledMs == null) return String.format(Locale.ROOT, texts.arrival, eta)
    // Truncated toward zero: an ETA 250_000 ms after the schedule gives 4, and an early ETA gives
    // a negative number, which only the late format would use.
    val minutes = ((etaMs - scheduledMs) / 60_000L).toInt()
    return if (isEtaLate(etaMs, scheduledMs)) {
        // Example: schedule 10:00 and an ETA 200_000 ms later is late, so the late format gets
        // "10:00", 3 and "10:03" in that order; the on-time format gets only the scheduled time
        // and the ETA.
        String.format(Locale.ROOT, texts.late, hhmm(scheduledMs), minutes, eta)
    } else {
        String.format(Locale.ROOT, texts.onTime, hhmm(scheduledMs), eta)
    }
}

@Composable
private fun ArrivalPin(
    targetIsPickup: Boolean,
    scheduledMs: Long?,
    etaMs: Long?,
    accent: Color,
    texts: ArrivalPinTexts,
) {
    // A label card stacked over a place icon, both tinted with accent; the scheduled time shows
    // only for pickups, and the ETA line shows only once an ETA exists.
    val shape = RoundedCornerShape(NccRadius.tile)
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Column(
            modifier = Modifier
                .clip(shape)
                .background(BkColor.card)
                .border(1.dp, accent.copy(alpha = 0.6f), shape)
                .padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = if (targetIsPickup) texts.pickup else texts.arrival,
                style = TextStyle(color = BkColor.faint, fontSize = 8.sp, fontWeight = FontWeight.Black, letterSpacing = 0.5.sp),
            )
            if (targetIsPickup && scheduledMs != null) {
                Text(hhmm(scheduledMs), style = TextStyle(color = BkColor.ink, fontSize = 13.sp, fontWeight = FontWeight.Black))
            }
            if (etaMs != null) {
                Text(String.format(Locale.ROOT, texts.eta, hhmm(etaMs)), style = TextStyle(color = accent, fontSize = 10.5.sp, fontWeight = FontWeight.Bold))
            }
        }
        Icon(
            imageVector = Icons.Filled.Place,
            contentDescription = null,
            tint = accent,
            modifier = Modifier.size(20.dp),
        )
    }
}

/**
 * Only the fine permission is checked, so a coarse-only grant counts as not granted and triggers
 * the request.
 */
private fun hasFineLocation(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

/**
 * The missing-permission lint check is suppressed; in this file the only caller runs after
 * hasPermission is true.
 */
@SuppressLint("MissingPermission")
private suspend fun currentLocation(context: Context): LatLng? {
    val client = LocationServices.getFusedLocationProviderClient(context)
    // A cached last-known fix is returned first when present; only when it is null or its task
    // fails is a fresh high-accuracy fix requested.
    client.lastLocation.awaitOrNull()?.let { return LatLng(it.latitude, it.longitude) }
    val token = CancellationTokenSource()
    return client.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, token.token)
        .awaitOrNull()
        ?.let { LatLng(it.latitude, it.longitude) }
}

// Failure and cancellation of the task both yield null instead of an exception.
private suspend fun <T> Task<T>.awaitOrNull(): T? = suspendCancellableCoroutine { cont ->
    addOnSuccessListener { cont.resume(it) }
    addOnFailureListener { cont.resume(null) }
    addOnCanceledListener { cont.resume(null) }
}

/**
 * A fixed 24-hour pattern; with the Europe/Rome zone in hhmm, times show as Italian local time
 * whatever the device zone is.
 */
private val OUT_HHMM: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.ITALY)
/**
 * Used in the marker keys for a null time, so an absent time and a time of 0 give the same key.
 */
private const val LongZero: Long = 0L

/**
 * Example: epoch 0 formats as 01:00, since Rome was at UTC+1 then; summer time comes from the zone
 * rules.
 */
fun hhmm(epochMs: Long): String =
    Instant.ofEpochMilli(epochMs).atZone(ZoneId.of("Europe/Rome")).format(OUT_HHMM)
