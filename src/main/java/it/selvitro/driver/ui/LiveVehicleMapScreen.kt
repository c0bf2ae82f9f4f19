/*
 * Shows the live position of one flight or train on an interactive map, polling DriverApi every
 * twenty seconds while the screen is composed. The polling coroutine writes results into
 * remembered state, and the render branch reads that state to pick one view: a spinner, an error,
 * a flight marker, a train marker or a not-yet message. All state is keyed by kind and date, so
 * switching vehicle restarts both the state and the loop. Overlaid badges tell whether a flight
 * position is live or estimated, and which station a train was last seen at, with its delay.
 */
package it.selvitro.driver.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.LocationOff
import androidx.compose.material.icons.filled.WarningAmber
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
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MarkerComposable
import com.google.maps.android.compose.rememberCameraPositionState
import com.google.maps.android.compose.rememberMarkerState
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.v2.LocalNccLayout
import it.selvitro.core.design.v2.NccEmptyState
import it.selvitro.core.design.v2.NccFont
import it.selvitro.core.design.v2.NccRadius
import it.selvitro.core.design.v2.NccSize
import it.selvitro.core.design.v2.NccTextStyle
import it.selvitro.core.maps.BK_INTERACTIVE_MAP_UI_SETTINGS
import it.selvitro.core.maps.bkLiveMapProperties
import it.selvitro.driver.R
import it.selvitro.driver.data.DriverApi
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * Live interactive map with the vehicle's last known position, plus an adsb/estimated badge
 * for flights and a last-seen badge for trains.
 */
@Composable
internal fun LiveVehicleMapScreen(
    kind: LiveVehicleKind,
    date: String,
    api: DriverApi,
    onClose: () -> Unit,
) {
    // Keyed like the refresh loop, so another vehicle starts from the loading state.
    var flight by remember(kind, date) { mutableStateOf<DriverApi.FlightPosition?>(null) }
    // Set only by a train fetch and cleared by a flight fetch, so at most one of the two positions
    // is non-null after any successful poll.
    var train by remember(kind, date) { mutableStateOf<DriverApi.TrainPosition?>(null) }
    // Becomes true after the first attempt ends, whether it succeeded or failed; until then the
    // map area shows only the spinner.
    var loadedOnce by remember(kind, date) { mutableStateOf(false) }
    // Holds the localized unavailable text only when the very first attempt failed; any later
    // successful poll resets it to null.
    var error by remember(kind, date) { mutableStateOf<String?>(null) }

    // Used both as the header text and as the flight marker's content description.
    val title = when (kind) {
        is LiveVehicleKind.Flight -> stringResource(R.string.driver_ride_flight, kind.number)
        is LiveVehicleKind.Train -> stringResource(R.string.driver_ride_train, kind.number)
    }
    // Resolved here because stringResource is composable and cannot be called inside the
    // LaunchedEffect coroutine below.
    val unavailable = stringResource(R.string.driver_live_unavailable)

    // Refresh loop, re-keyed per vehicle, polling every REFRESH_INTERVAL_MS. A failure only
    // shows an error if nothing has been loaded yet; later failures keep the last position.
    LaunchedEffect(kind, date) {
        // Runs until the effect is cancelled, which happens when kind or date changes or the
        // screen leaves composition.
        while (true) {
            try {
                when (kind) {
                    is LiveVehicleKind.Flight -> {
                        // The response's position replaces the previous value; if it is null, the
                        // render branch falls through to the not-yet message.
                        flight = api.flightPosition(kind.number, date).position
                        // The other vehicle is cleared because the flight branch is checked before
                        // the train branch and would otherwise win with a stale position.
                        train = null
                    }
                    is LiveVehicleKind.Train -> {
                        // Only train lookups pass the carrier.
                        train = api.trainPosition(kind.number, date, kind.carrier).position
                        flight = null
                    }
                }
                // A success clears an earlier first-attempt error so the map can replace the
                // message.
                error = null
            } catch (e: CancellationException) {
                // Rethrown so cancellation really stops the loop; the Throwable catch below would
                // otherwise swallow it and keep polling.
                throw e
            } catch (_: Throwable) {
                // Example: the first call fails, so error is set and shown; a second failure
                // leaves it set; a later success clears it. After any success, failures change
                // nothing and the last position stays on screen.
                if (!loadedOnce) error = unavailable
            }
            loadedOnce = true
            // Also a cancellation point, so leaving the screen stops the wait.
            delay(REFRESH_INTERVAL_MS)
        }
    }

    // Header row with title and close button, then the map area filling the rest.
    Column(Modifier.fillMaxSize().background(BkColor.screen), verticalArrangement = Arrangement.Top) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                style = NccFont.of(NccTextStyle.CardTitle, LocalNccLayout.current),
            )
            CloseSquareButton(onClose)
        }

        Box(Modifier.fillMaxSize()) {
            // Branch order matters: loading wins over everything, then a first-attempt error, then
            // flight before train; the else case means loaded, no error and no position.
            when {
                !loadedOnce -> LiveMapLoading()
                // The !! is needed because a delegated var cannot be smart-cast after the null
                // check.
                error != null -> LiveMapMessage(Icons.Filled.WarningAmber, error!!)
                flight != null -> {
                    // Copied into a local so the marker and badge lambdas all read the same
                    // position.
                    val f = flight!!
                    val pos = LatLng(f.lat, f.lng)
                    LiveMap(pos) {
                        // The keys include the heading, so the marker bitmap is redrawn when the
                        // plane turns; a null heading counts as zero degrees.
                        MarkerComposable(
                            state = rememberMarkerState(key = "flight-$pos", position = pos),
                            keys = arrayOf(f.lat, f.lng, f.headingDeg ?: 0.0),
                        ) {
                            Image(
                                painter = painterResource(it.selvitro.core.R.drawable.plane_marker),
                                contentDescription = title,
                                modifier = Modifier.size(40.dp).rotate((f.headingDeg ?: 0.0).toFloat()),
                            )
                        }
                    }
                    // Declared after the map inside the Box, so it is drawn on top of it.
                    FlightBadge(source = f.source, modifier = Modifier.align(Alignment.TopCenter).padding(top = 10.dp))
                }
                train != null -> {
                    val t = train!!
                    val pos = LatLng(t.lat, t.lng)
                    LiveMap(pos) {
                        MarkerComposable(
                            state = rememberMarkerState(key = "train-$pos", position = pos),
                            keys = arrayOf(t.lat, t.lng),
                        ) {
                            Image(
                                painter = painterResource(it.selvitro.core.R.drawable.train_marker),
                                contentDescription = t.stationName,
                                modifier = Modifier.size(36.dp),
                            )
                        }
                    }
                    TrainBadge(
                        stationName = t.stationName,
                        delayMinutes = t.delayMinutes ?: 0,
                        modifier = Modifier.align(Alignment.TopCenter).padding(top = 10.dp),
                    )
                }
                else -> LiveMapMessage(Icons.Filled.LocationOff, stringResource(R.string.driver_live_not_yet))
            }
        }
    }
}

@Composable
private fun LiveMap(pos: LatLng, content: @Composable () -> Unit) {
    // Kept for the lifetime of this composable, so the user's pans and zooms survive position
    // updates.
    val mapState = rememberCameraPositionState()
    // First-fix only: snap once to the vehicle, then leave the zoom to the user's pinch.
    var centered by remember { mutableStateOf(false) }
    // Re-runs for every new position, but the centered flag lets only the first one move the
    // camera, at zoom 8.
    LaunchedEffect(pos) {
        if (!centered) {
            mapState.position = CameraPosition.fromLatLngZoom(pos, 8f)
            centered = true
        }
    }
    // The caller's content lambda supplies the vehicle marker inside the map.
    GoogleMap(
        modifier = Modifier.fillMaxSize(),
        cameraPositionState = mapState,
        properties = bkLiveMapProperties(false),
        uiSettings = BK_INTERACTIVE_MAP_UI_SETTINGS,
        content = content,
    )
}

// Square close button.
@Composable
private fun CloseSquareButton(onClick: () -> Unit) {
    // Resolved outside the semantics block because that block is not composable.
    val description = stringResource(R.string.driver_ride_close)
    Box(
        modifier = Modifier
            .size(NccSize.squareButton(LocalNccLayout.current))
            .clip(RoundedCornerShape(NccRadius.tile))
            .background(BkColor.card2)
            .semantics { contentDescription = description }
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                role = Role.Button,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // No description here because the parent Box's semantics already carry the label.
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = BkColor.muted,
        )
    }
}

/**
 * Spinner with searching text, shown until the first poll attempt ends.
 */
@Composable
private fun LiveMapLoading() {
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(color = BkColor.azure)
        Text(
            stringResource(R.string.driver_live_searching),
            modifier = Modifier.padding(top = 10.dp),
            style = NccFont.of(NccTextStyle.Meta, LocalNccLayout.current, BkColor.muted)
                .copy(fontWeight = FontWeight.SemiBold),
        )
    }
}

/**
 * Centered icon and message for the error and not-yet cases, with horizontal padding so long text
 * wraps.
 */
@Composable
private fun LiveMapMessage(icon: ImageVector, text: String) {
    Box(Modifier.fillMaxSize().padding(horizontal = 32.dp), contentAlignment = Alignment.Center) {
        NccEmptyState(icon, text)
    }
}

@Composable
private fun FlightBadge(source: String, modifier: Modifier = Modifier) {
    // Only the exact strings "adsb" and "live" count as live, with a green dot; any other source
    // shows the amber estimated label.
    val isLive = source == "adsb" || source == "live"
    val dot = if (isLive) BkColor.ok else BkColor.amber
    val labelRes = if (isLive) R.string.driver_live_adsb else R.string.driver_live_estimated
    LiveBadge(dotColor = dot, text = stringResource(labelRes), modifier = modifier)
}

@Composable
private fun TrainBadge(stationName: String, delayMinutes: Int, modifier: Modifier = Modifier) {
    // A positive delay formats station and minutes; zero or a negative value shows the station
    // alone.
    val text = if (delayMinutes > 0) {
        stringResource(R.string.driver_live_last_seen_delay, stationName, delayMinutes)
    } else {
        stringResource(R.string.driver_live_last_seen, stationName)
    }
    LiveBadge(dotColor = BkColor.ok, text = text, modifier = modifier)
}

/**
 * Pill-shaped badge with a near-opaque background and a border, so it stays readable over the map
 * tiles.
 */
@Composable
private fun LiveBadge(dotColor: Color, text: String, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(NccRadius.chip)
    Row(
        modifier = modifier
            .clip(shape)
            .background(BkColor.screen.copy(alpha = 0.94f))
            .border(1.dp, BkColor.line, shape)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Small colored status dot in front of the text.
        Box(Modifier.size(7.dp).clip(CircleShape).background(dotColor))
        Text(
            text = text,
            style = TextStyle(
                color = BkColor.ink,
                fontWeight = FontWeight.Bold,
                fontSize = NccFont.size(NccTextStyle.Pill, LocalNccLayout.current),
            ),
        )
    }
}

/**
 * The wait starts after each fetch ends, so the actual period is twenty seconds plus the request
 * time.
 */
private const val REFRESH_INTERVAL_MS = 20_000L
