package it.selvitro.core.maps

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.compose.CameraPositionState
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.rememberCameraPositionState
import com.google.maps.android.compose.rememberUpdatedMarkerState
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.v2.NccRadius
import it.selvitro.core.model.ServiceCard

/** Mappe interattive: gesture attive, niente zoom a pulsanti né toolbar di Maps. */
val BK_INTERACTIVE_MAP_UI_SETTINGS = MapUiSettings(
    zoomControlsEnabled = false,
    mapToolbarEnabled = false,
)

/** Proprietà delle mappe live: il punto blu solo con il permesso di posizione. */
fun bkLiveMapProperties(hasPermission: Boolean): MapProperties =
    MapProperties(isMyLocationEnabled = hasPermission)

/** Il marker standard in azzurro. */
fun azureMarker(): BitmapDescriptor = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)

/**
 * Inquadra [points] con [paddingPx] di margine. Sotto i due punti non fa nulla; nemmeno prima
 * che la mappa sia agganciata: lì ci pensa il successivo onMapLoaded.
 */
fun fitCamera(cameraPositionState: CameraPositionState, points: List<LatLng>, paddingPx: Int) {
    if (points.size < 2 || cameraPositionState.projection == null) return
    val bounds = LatLngBounds.builder().apply { points.forEach { include(it) } }.build()
    cameraPositionState.move(CameraUpdateFactory.newLatLngBounds(bounds, paddingPx))
}

/**
 * Mappa statica di un servizio senza posizione live: ritiro e arrivo geocodificati
 * (indirizzo, altrimenti etichetta) con un marker ciascuno.
 */
@Composable
fun ServiceRouteMap(service: ServiceCard, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    var pickup by remember { mutableStateOf<LatLng?>(null) }
    var dropoff by remember { mutableStateOf<LatLng?>(null) }
    LaunchedEffect(service.pickupAddress, service.dropoffAddress) {
        pickup = resolveCoordinate(context, service.pickupAddress, service.fromLabel)
        dropoff = resolveCoordinate(context, service.dropoffAddress, service.toLabel)
    }
    val points = listOfNotNull(pickup, dropoff)
    val camera = rememberCameraPositionState()
    val fitPadding = with(LocalDensity.current) { 32.dp.roundToPx() }
    // One point centres at zoom 12; two are fitted together.
    LaunchedEffect(pickup, dropoff) {
        if (points.size == 1) camera.position = CameraPosition.fromLatLngZoom(points[0], 12f)
        else fitCamera(camera, points, fitPadding)
    }
    val shape = RoundedCornerShape(NccRadius.card)
    GoogleMap(
        modifier = modifier
            .fillMaxWidth()
            .height(210.dp)
            .clip(shape)
            .border(1.dp, BkColor.line, shape)
            .testTag("service-route-map"),
        cameraPositionState = camera,
        properties = bkLiveMapProperties(false),
        uiSettings = BK_INTERACTIVE_MAP_UI_SETTINGS,
        onMapLoaded = { fitCamera(camera, points, fitPadding) },
    ) {
        pickup?.let { Marker(state = rememberUpdatedMarkerState(it), icon = azureMarker(), title = service.fromLabel) }
        dropoff?.let { Marker(state = rememberUpdatedMarkerState(it), title = service.toLabel) }
    }
}
