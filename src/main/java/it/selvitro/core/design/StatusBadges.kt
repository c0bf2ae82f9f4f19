/*
 * Turns a flight or train status into a coloured pill. Both public badges call
 * DetailSheetPlan.transportBadge, passing false for a flight and true for a train. The private
 * pill then maps the badge tone onto a BkChipTone and the badge kind onto a localized string. A
 * null badge draws nothing.
 */
package it.selvitro.core.design

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import it.selvitro.core.design.v2.NccPill
import it.selvitro.driver.R
import it.selvitro.driver.logic.DetailSheetPlan
import it.selvitro.driver.logic.DetailSheetPlan.BadgeKind
import it.selvitro.driver.logic.DetailSheetPlan.BadgeTone

/** Badge stato volo (regole di DetailSheetPlan.transportBadge); niente quando non c'è badge. */
@Composable
fun FlightStatusBadge(status: String?, delayMinutes: Int?) =
    TransportStatusPill(DetailSheetPlan.transportBadge(false, status, delayMinutes))

/** Badge stato treno, stesse regole del volo lato ferro. */
@Composable
fun TrainStatusBadge(status: String?, delayMinutes: Int?) =
    TransportStatusPill(DetailSheetPlan.transportBadge(true, status, delayMinutes))

@Composable
private fun TransportStatusPill(badge: DetailSheetPlan.TransportBadge?) {
    // When the plan returns no badge, no pill is drawn at all, not even an empty one.
    if (badge == null) return
    // Info has no chip tone of its own, so it shows as Azure.
    val tone = when (badge.tone) {
        BadgeTone.Ok -> BkChipTone.Ok
        BadgeTone.Info -> BkChipTone.Azure
        BadgeTone.Amber -> BkChipTone.Amber
        BadgeTone.Danger -> BkChipTone.Danger
    }
    NccPill(drTransportBadgeText(badge), tone)
}

/** Testo del badge volo/treno (regole in [DetailSheetPlan.transportBadge]); anche per i badge Dr. */
@Composable
internal fun drTransportBadgeText(badge: DetailSheetPlan.TransportBadge): String = when (badge.kind) {
    BadgeKind.Cancelled -> stringResource(R.string.driver_transport_cancelled)
    BadgeKind.Diverted -> stringResource(R.string.driver_transport_diverted)
    BadgeKind.Landed -> stringResource(R.string.driver_transport_landed)
    BadgeKind.Arrived -> stringResource(R.string.driver_transport_arrived)
    // A Delay badge without minutes is formatted as a delay of 0.
    BadgeKind.Delay -> stringResource(R.string.driver_transport_delay, badge.delayMinutes ?: 0)
    BadgeKind.OnTime -> stringResource(R.string.driver_transport_on_time)
}
