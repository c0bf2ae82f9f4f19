/*
 * Shows a full-screen navigator to one destination: it resolves the address to a coordinate, gets
 * the device's position, computes a route from there and draws it on a Google Map with an
 * instruction banner and a bottom bar. All state lives in remembered variables inside
 * InAppNavigatorScreen. The order of work is fixed: the permission request must settle before the
 * route effect resolves the destination and fetches the route. After that, each location fix from
 * the fused provider moves the step index forward and the follow camera. If the destination has no
 * coordinate, a text query goes to an external maps app and the screen closes.
 */
package it.selvitro.driver.ui

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Looper
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Directions
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.JointType
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.RoundCap
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.Task
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.Polyline
import com.google.maps.android.compose.rememberCameraPositionState
import com.google.maps.android.compose.rememberMarkerState
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.core.design.v2.NccButton
import it.selvitro.core.design.v2.NccButtonStyle
import it.selvitro.core.design.v2.NccCard
import it.selvitro.core.design.v2.NccPill
import it.selvitro.core.design.v2.NccRadius
import it.selvitro.core.maps.BK_INTERACTIVE_MAP_UI_SETTINGS
import it.selvitro.core.maps.RouteInstruction
import it.selvitro.core.maps.appSigningCertSha1
import it.selvitro.core.maps.azureMarker
import it.selvitro.core.maps.bkLiveMapProperties
import it.selvitro.core.maps.computeRoute
import it.selvitro.core.maps.fitCamera
import it.selvitro.core.maps.mapsApiKey
import it.selvitro.core.maps.mapsSearchQuery
import it.selvitro.core.maps.resolveCoordinate
import it.selvitro.core.maps.textNavigationUriString
import it.selvitro.core.maps.textSearchUriString
import it.selvitro.driver.R
import kotlin.coroutines.resume
import kotlin.math.round
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Street-level zoom applied on every location fix, together with NAV_FOLLOW_TILT, so the follow
 * camera stays at a fixed height and angle whatever the user did with the map.
 */
private const val NAV_FOLLOW_ZOOM = 17f
private const val NAV_FOLLOW_TILT = 45f

/**
 * Only the fine permission counts, so a coarse-only grant is treated as no permission: the origin
 * is skipped and the route is reported unavailable.
 */
private fun hasFineLocationPermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED

/**
 * The in-app navigator: an interactive map with the route to the destination, a turn-by-turn
 * instruction banner and a bottom bar with distance/time and actions. When the destination
 * cannot be resolved to a coordinate, a text navigation is handed to an external app instead.
 */
@Composable
fun InAppNavigatorScreen(
    destinationAddress: String?,
    destinationLabel: String?,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    // Strings are read here during composition because stringResource is composable and cannot be
    // called inside the LaunchedEffect coroutines that set errorMessage.
    val noDestination = stringResource(R.string.driver_nav_destination)
    val notFound = stringResource(R.string.driver_nav_destination_not_found)
    val routeUnavailable = stringResource(R.string.driver_nav_route_unavailable)

    StatusBarIcons(dark = false)
    BackHandler(enabled = true) { onClose() }

    // Read once on first composition and remembered; after that only the permission launcher
    // callback changes it.
    var hasPermission by remember { mutableStateOf(hasFineLocationPermission(context)) }
    // Starts true when permission is already granted, so route work begins at once. Otherwise it
    // stays false until the launcher answers, which holds back the route effect until the user has
    // chosen.
    var permissionResolved by remember { mutableStateOf(hasPermission) }
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        hasPermission = granted
        // Set on denial too, so the route effect still runs, resolves the destination and shows it
        // without an origin.
        permissionResolved = true
    }

    // Null until the route effect resolves the address; the marker and the "open in Maps" action
    // both depend on it.
    var destination by remember { mutableStateOf<LatLng?>(null) }
    // Stays empty unless the route has at least two points, so an empty list means "no route
    // drawn".
    var externalPolyline by remember { mutableStateOf<List<LatLng>>(emptyList()) }
    var firstInstruction by remember { mutableStateOf<String?>(null) }
    var steps by remember { mutableStateOf<List<RouteInstruction>>(emptyList()) }
    // Index into steps. It is only moved forward by stepIndexAfterProgress and is never reset,
    // since steps are set once.
    var stepIndex by remember { mutableIntStateOf(0) }

    // Latest fix from the location callback; each new Location object restarts the follow-camera
    // effect.
    var here by remember { mutableStateOf<Location?>(null) }
    var distanceKm by remember { mutableStateOf<Double?>(null) }
    var etaMinutes by remember { mutableStateOf<Double?>(null) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // True until the route effect leaves its try block on any path, so the banner shows
    // "calculating" in the meantime.
    var isLoading by remember { mutableStateOf(true) }

    // Keyed on Unit, so the permission prompt is launched once per entry into composition, and
    // only when permission is missing.
    LaunchedEffect(Unit) {
        if (!hasPermission) permissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    val cameraPositionState = rememberCameraPositionState()
    val density = LocalDensity.current
    // Polyline takes its width in pixels, so the dp value is converted with the current density.
    val routeWidthPx = with(density) { 5.dp.toPx() } // route line width
    // Margin in pixels around the route bounds when fitCamera frames the route.
    val mapPaddingPx = with(density) { 40.dp.roundToPx() }

    // Keyed on permissionResolved. While it is false the effect returns at once; when the launcher
    // sets it true, the effect restarts and does the real work.
    LaunchedEffect(permissionResolved) {
        if (!permissionResolved) return@LaunchedEffect
        // The finally block clears isLoading on every exit: the early returns, a failed route and
        // cancellation when the screen leaves.
        try {
            val target = resolveCoordinate(context, destinationAddress, destinationLabel)
            // No coordinate: an external app is tried with a text query. If one starts, this
            // screen closes; if none starts, or there is no query, the not-found message is shown.
            if (target == null) {
                val query = mapsSearchQuery(destinationAddress, destinationLabel)
                if (query != null && startTextNavigation(context, query)) {
                    onClose()
                } else {
                    errorMessage = notFound
                }
                return@LaunchedEffect
            }
            destination = target
            // Centres on the destination at zoom 13 straight away, before any route or fix exists.
            cameraPositionState.position = CameraPosition.fromLatLngZoom(target, 13f)

            // The origin is null when permission is denied or both location lookups give nothing;
            // then result is null and the route-unavailable message is set.
            val origin = if (hasPermission) currentLocation(context) else null
            val result = origin?.let {
                computeRoute(
                    start = it,
                    end = target,
                    apiKey = mapsApiKey(context),
                    packageName = context.packageName,
                    certSha1 = appSigningCertSha1(context),
                )
            }
            // A route with fewer than two points is handled like no route at all, because a
            // polyline needs two points.
            if (result != null && result.polyline.size >= 2) {
                externalPolyline = result.polyline
                firstInstruction = result.firstInstruction
                steps = result.steps
                // Unit conversion, for example 12,345 m gives 12.345 km and 1,530 s gives 25.5
                // minutes; BottomBar rounds both values.
                distanceKm = result.distanceMeters / 1000.0
                etaMinutes = result.durationSeconds / 60.0
            } else {
                errorMessage = routeUnavailable
            }
        } finally {
            isLoading = false
        }
    }

    // Keep the screen on while navigating.
    val view = LocalView.current
    // Keyed on Unit, so the view's keep-screen-on flag is set once and cleared when the screen
    // leaves composition.
    DisposableEffect(Unit) {
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = false }
    }

    // High-accuracy location updates while the permission is granted.
    DisposableEffect(hasPermission) {
        // With no permission, a no-op disposer is returned. Because the effect is keyed on
        // hasPermission, a later grant restarts it and starts updates.
        if (!hasPermission) return@DisposableEffect onDispose { }
        val client = LocationServices.getFusedLocationProviderClient(context)
        // High-accuracy request every 2,000 ms, and only for moves of at least 5 m.
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 2000L)
            .setMinUpdateDistanceMeters(5f)
            .build()
        val callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                // Delivered on the main looper, so writing Compose state here happens on the main
                // thread.
                result.lastLocation?.let { here = it }
            }
        }
        // Any exception from the request is discarded; here then stays null and the camera keeps
        // the route view.
        runCatching { client.requestLocationUpdates(request, callback, Looper.getMainLooper()) }
        // Removes the same callback instance when permission changes or the screen goes away, so
        // no updates reach a disposed screen.
        onDispose { client.removeLocationUpdates(callback) }
    }

    // Live follow camera and step advance: each location fix advances the current step when its
    // end is reached and moves the tilted camera onto the device, following its heading.
    LaunchedEffect(here) {
        // Does nothing before the first fix.
        val location = here ?: return@LaunchedEffect
        // Takes a snapshot of steps so the step lookup and the step count use the same list.
        val activeSteps = steps
        val currentStep = activeSteps.getOrNull(stepIndex)
        if (currentStep != null) {
            // distanceBetween writes the distance in metres into out[0].
            val out = FloatArray(1)
            Location.distanceBetween(
                location.latitude,
                location.longitude,
                currentStep.end.latitude,
                currentStep.end.longitude,
                out,
            )
            // Example: 3 steps, index 0, 32 m to the end of step 0 gives index 1. At index 2 the
            // index stays 2 however close the device gets.
            stepIndex = stepIndexAfterProgress(stepIndex, out[0].toDouble(), activeSteps.size)
        }
        // Moves the camera onto the device over 800 ms. A new fix changes here and cancels this
        // effect, which cuts any running animation short. The bearing keeps the camera's current
        // value when the fix carries no heading.
        cameraPositionState.animate(
            CameraUpdateFactory.newCameraPosition(
                CameraPosition.Builder()
                    .target(LatLng(location.latitude, location.longitude))
                    .zoom(NAV_FOLLOW_ZOOM)
                    .bearing(if (location.hasBearing()) location.bearing else cameraPositionState.position.bearing)
                    .tilt(NAV_FOLLOW_TILT)
                    .build()
            ),
            durationMs = 800,
        )
    }
    // Fit the camera onto the route once it has been computed.
    LaunchedEffect(externalPolyline) {
        // Runs whenever the polyline changes, and only frames routes that can be drawn.
        if (externalPolyline.size >= 2) {
            fitCamera(cameraPositionState, externalPolyline, mapPaddingPx)
        }
    }

    // Inset heights are added to the column padding below, so the overlays clear the status and
    // navigation bars.
    val statusTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val navBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    Box(Modifier.fillMaxSize().background(BkColor.screen)) {
        // onMapLoaded fits the camera to whatever polyline is held when the map finishes loading.
        GoogleMap(
            modifier = Modifier.fillMaxSize(),
            cameraPositionState = cameraPositionState,
            properties = bkLiveMapProperties(hasPermission),
            uiSettings = BK_INTERACTIVE_MAP_UI_SETTINGS,
            onMapLoaded = { fitCamera(cameraPositionState, externalPolyline, mapPaddingPx) },
        ) {
            // The marker state key includes the coordinate, so a different destination gets a
            // fresh marker state and is not moved from a stale one.
            destination?.let { target ->
                Marker(
                    state = rememberMarkerState("nav-$target", target),
                    icon = azureMarker(),
                    title = destinationLabel ?: noDestination,
                )
            }
            // Drawn only with two or more points, matching the check in the route effect.
            if (externalPolyline.size > 1) {
                Polyline(
                    points = externalPolyline,
                    color = BkColor.azure,
                    startCap = RoundCap(),
                    endCap = RoundCap(),
                    jointType = JointType.ROUND,
                    width = routeWidthPx,
                )
            }
        }

        // The fixed 14 dp margin is applied first, then the system-bar insets on top of it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(14.dp)
                .padding(top = statusTop, bottom = navBottom),
        ) {
            // The title falls back from label to address to a generic string. The instruction
            // comes from the current step, then the route's first instruction, then bannerText's
            // defaults.
            InstructionBanner(
                title = destinationLabel ?: destinationAddress ?: noDestination,
                instruction = bannerText(
                    isLoading = isLoading,
                    errorMessage = errorMessage,
                    instruction = steps.getOrNull(stepIndex)?.instruction ?: firstInstruction,
                    calculating = stringResource(R.string.driver_nav_calculating),
                    followRoute = stringResource(R.string.driver_nav_follow_route),
                ),
            )
            // Weighted spacer that pushes the bottom bar to the bottom edge.
            Spacer(Modifier.weight(1f))
            BottomBar(
                distanceKm = distanceKm,
                etaMinutes = etaMinutes,
                label = destinationLabel ?: destinationAddress,
                onOpenMaps = { openInMaps(context, destination) },
                onClose = onClose,
            )
        }
    }
}

/** Text for the instruction banner: loading, then any error, then the current instruction. */
private fun bannerText(
    isLoading: Boolean,
    errorMessage: String?,
    instruction: String?,
    calculating: String,
    followRoute: String,
): String = when {
    // Loading takes priority over errors. For example, isLoading true with an error already set
    // still shows "calculating", and an empty instruction falls back to followRoute.
    isLoading -> calculating
    errorMessage != null -> errorMessage
    else -> instruction?.takeIf { it.isNotEmpty() } ?: followRoute
}

/** A card with a soft shadow, width-capped for large screens. */
@Composable
private fun NavigatorCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The same rounded shape is given to the shadow, with clipping off, so the shadow outline
    // follows the card corners.
    val shape = RoundedCornerShape(NccRadius.card)
    // Cap the width so the card doesn't stretch edge to edge on large screens.
    NccCard(
        modifier = modifier
            .widthIn(max = 560.dp)
            .shadow(elevation = 10.dp, shape = shape, clip = false, ambientColor = BkColor.ink.copy(alpha = 0.12f), spotColor = BkColor.ink.copy(alpha = 0.12f)),
        contentPadding = 14.dp,
        content = content,
    )
}

/**
 * Banner card with a one-line title and an instruction of up to two lines, both cut with an
 * ellipsis. The test tag lets UI tests find it.
 */
@Composable
private fun InstructionBanner(title: String, instruction: String) {
    NavigatorCard(modifier = Modifier.testTag("navigator-instruction")) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Directions, null, Modifier.size(20.dp), tint = BkColor.azure)
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    text = title,
                    style = TextStyle(
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        color = BkColor.faint,
                    ),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = instruction,
                    style = TextStyle(
                        fontSize = 14.5.sp,
                        fontWeight = FontWeight.Bold,
                        color = BkColor.ink,
                    ),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * Bottom card. The distance/time pill appears only when both values exist, so it is hidden while
 * loading or when there is no route.
 */
@Composable
private fun BottomBar(
    distanceKm: Double?,
    etaMinutes: Double?,
    label: String?,
    onOpenMaps: () -> Unit,
    onClose: () -> Unit,
) {
    NavigatorCard {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (distanceKm != null && etaMinutes != null) {
                // kotlin.math.round rounds ties to even, so 25.5 minutes shows as 26 and 24.5
                // shows as 24; 12.345 km shows as 12.
                NccPill(
                    text = stringResource(
                        R.string.driver_nav_distance_time,
                        round(distanceKm).toInt(),
                        round(etaMinutes).toInt(),
                    ),
                    tone = BkChipTone.Azure,
                    icon = Icons.Filled.DirectionsCar,
                )
            }
            // A null label leaves the text out, and the button row moves up.
            label?.let {
                Text(
                    text = it,
                    style = TextStyle(
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        color = BkColor.ink,
                    ),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Hands off to Google Maps turn-by-turn navigation.
                NccButton(
                    text = stringResource(R.string.driver_nav_open_maps),
                    style = NccButtonStyle.Outline,
                    icon = Icons.AutoMirrored.Filled.OpenInNew,
                    onClick = onOpenMaps,
                    modifier = Modifier.weight(1f).testTag("navigator-open-maps"),
                )
                // Calls the same onClose as the system back handler.
                NccButton(
                    text = stringResource(R.string.driver_ride_close),
                    style = NccButtonStyle.Navy,
                    onClick = onClose,
                    modifier = Modifier.weight(1f).testTag("navigator-close"),
                )
            }
        }
    }
}

/** Opens Google Maps navigation to [destination], falling back to a generic geo intent. */
private fun openInMaps(context: Context, destination: LatLng?) {
    // Does nothing until the destination has been resolved.
    val point = destination ?: return
    val uri = Uri.parse("google.navigation:q=${point.latitude},${point.longitude}")
    val intent = Intent(Intent.ACTION_VIEW, uri)
    try {
        context.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        val fallback = Uri.parse("geo:${point.latitude},${point.longitude}?q=${point.latitude},${point.longitude}")
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, fallback)) }
    }
}

/** Tries a navigation URI, then a search URI, for a text query; true once one starts. */
private fun startTextNavigation(context: Context, query: String): Boolean {
    // any stops at the first launch that does not throw, so the search URI is tried only when the
    // navigation URI fails to start.
    return listOf(textNavigationUriString(query), textSearchUriString(query)).any { uriText ->
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uriText)).apply {
            // NEW_TASK lets the activity start even when the context is not an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        runCatching {
            context.startActivity(intent)
            true
        }.getOrDefault(false)
    }
}

/** The last known device position, or a fresh high-accuracy fix when there is none. */
private suspend fun currentLocation(context: Context): LatLng? {
    // The cached last location is used first because it returns quickly; a fresh fix is requested
    // only when there is no cached one.
    val client = LocationServices.getFusedLocationProviderClient(context)
    val last = client.lastLocation.awaitOrNull()
    if (last != null) {
        return LatLng(last.latitude, last.longitude)
    }
    // The token source is created just for this call and never cancelled, so the request runs
    // until the provider finishes.
    val fresh = client.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, CancellationTokenSource().token)
        .awaitOrNull()
    return fresh?.let { LatLng(it.latitude, it.longitude) }
}

/** Awaits the [Task], yielding null when it fails or is cancelled. */
private suspend fun <T> Task<T>.awaitOrNull(): T? = suspendCancellableCoroutine { continuation ->
    addOnSuccessListener { continuation.resume(it) }
    addOnFailureListener { continuation.resume(null) }
    addOnCanceledListener { continuation.resume(null) }
}

/**
 * A step counts as done within 40 m of its end point; see stepIndexAfterProgress.
 */
const val STEP_ARRIVAL_RADIUS_METERS = 40.0

/**
 * Step advance: once the device is within arrival radius of the current step's end point,
 * move to the next step. Returns 0 when there are no steps.
 */
fun stepIndexAfterProgress(
    currentIndex: Int,
    distanceToStepEndMeters: Double,
    stepCount: Int,
): Int {
    // With no steps the result is always 0, whatever the current index or distance.
    if (stepCount <= 0) return 0
    // Moves forward at most one step per call, and never past the last index. Example: 4 steps,
    // index 3, 10 m away still returns 3; index 1, 41 m away returns 1.
    return if (currentIndex < stepCount - 1 && distanceToStepEndMeters <= STEP_ARRIVAL_RADIUS_METERS) {
        currentIndex + 1
    } else {
        currentIndex
    }
}
