/*
 * Turns checkpoint logic values and a service card into the strings and icons the dashboard shows.
 * Each Phase maps to a label, an icon and a primary title, and a Departure becomes text carrying
 * its minutes. The guest and flight helpers build one-line summaries from a ServiceCard. The
 * composable functions resolve resources for the current configuration, while drPhaseIcon,
 * drPrimaryTitleRes and drFlightPill are plain functions that can be called outside composition.
 */
package it.selvitro.driver.ui.cruscotto

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AirlineSeatReclineNormal
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Place
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import it.selvitro.core.model.ServiceCard
import it.selvitro.driver.R
import it.selvitro.driver.logic.CheckpointLogic.Departure
import it.selvitro.driver.logic.CheckpointLogic.Phase

@Composable
fun drPhaseLabel(phase: Phase): String = stringResource(
    when (phase) {
        Phase.Departure -> R.string.driver_step_on_the_way
        Phase.OnLocation -> R.string.driver_step_on_location
        Phase.Onboard -> R.string.driver_track_onboard
        Phase.Dropoff -> R.string.driver_track_dropoff
    },
)

@Composable
fun drDepartureLabel(d: Departure): String = when (d) {
    Departure.Now -> stringResource(R.string.driver_lock_departure_now)
    is Departure.In -> pluralStringResource(R.plurals.driver_lock_departure_in, d.minutes, d.minutes)
    is Departure.Since -> stringResource(R.string.driver_lock_departure_since, d.minutes)
}

fun drPhaseIcon(phase: Phase): ImageVector = when (phase) {
    Phase.Departure -> Icons.Filled.DirectionsCar
    Phase.OnLocation -> Icons.Filled.Place
    Phase.Onboard -> Icons.Filled.AirlineSeatReclineNormal
    Phase.Dropoff -> Icons.Filled.Flag
}

/** Titolo principale della fase. */
@Composable
fun drPrimaryTitle(phase: Phase): String = stringResource(drPrimaryTitleRes(phase))

/** Stesso titolo come risorsa. */
@StringRes
fun drPrimaryTitleRes(phase: Phase): Int = when (phase) {
    Phase.Departure -> R.string.driver_confirm_departure
    Phase.OnLocation -> R.string.driver_confirm_onsite
    Phase.Onboard -> R.string.driver_step_pax_onboard
    Phase.Dropoff -> R.string.driver_close_title
}

/** Ospite, passeggeri e bagaglio quando presenti, separati da " · ". */
@Composable
fun drGuestLine(s: ServiceCard): String {
    // A blank guest name or blank luggage is dropped, but the pax text is always kept. A card with
    // neither yields only the pax text, with no separator.
    val parts = listOfNotNull(s.guestName?.takeIf { it.isNotBlank() }) +
        stringResource(R.string.driver_alarm_pax, s.pax.toString()) +
        listOfNotNull(s.luggage?.takeIf { it.isNotBlank() })
    return parts.joinToString(" · ")
}

/**
 * Pillola volo per la card: numero + "+ritardo" quando il ritardo supera zero
 * (con flag true), null quando la tratta non ha volo.
 */
fun drFlightPill(s: ServiceCard): Pair<String, Boolean>? {
    // An empty flight number counts as no flight, while a whitespace-only one still passes, unlike
    // the blank checks in drGuestLine.
    val fn = s.flightNumber?.takeIf { it.isNotEmpty() } ?: return null
    // A missing delay counts as zero. For flight AB123 with delay 15 the result is ("AB123 +15′",
    // true), and with delay 0 or below it is ("AB123", false).
    val delay = s.flightDelayMinutes ?: 0
    return if (delay > 0) "$fn +${delay}′" to true else fn to false
}
