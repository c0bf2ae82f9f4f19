/*
 * Renders a driver's service row in three visual styles, plus the inline pills that hang under it.
 * DriverRideRow turns an optional click handler into a modifier and hands the card to AgendaRow,
 * TimelineRow or DrAgendaRow. Each of these builds a title and a meta line from the ServiceCard,
 * and draws a badge row only when driverRideHasBadges reports at least one pill. The same
 * predicates (driverRideBalanceDue, driverRideHasTransport, DriverRideFlags, LateMinutes) decide
 * both whether badges exist and which pills are drawn. The cruscotto style draws with DrPill and
 * the LocalDr palette, while the other two use NccPill and BkColor.
 */
package it.selvitro.driver.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Flight
import androidx.compose.material.icons.filled.Train
import androidx.compose.material.icons.outlined.ChildCare
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.FlightStatusBadge
import it.selvitro.core.design.TrainStatusBadge
import it.selvitro.core.design.drTransportBadgeText
import it.selvitro.core.design.v2.NccPill
import it.selvitro.core.design.v2.NccRadius
import it.selvitro.core.design.v2.NccTheme
import it.selvitro.core.model.ServiceCard
import it.selvitro.driver.R
import it.selvitro.driver.logic.DayPlan
import it.selvitro.driver.logic.DetailSheetPlan
import it.selvitro.driver.logic.DriverRideFlags
import it.selvitro.driver.logic.LateMinutes
import it.selvitro.driver.ui.cruscotto.DrPill
import it.selvitro.driver.ui.cruscotto.DrTheme
import it.selvitro.driver.ui.cruscotto.DrTone
import it.selvitro.driver.ui.cruscotto.LocalDr
import it.selvitro.driver.ui.cruscotto.drEuro
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/**
 * Pill inline della riga: trasporto, seggiolino, sosta, ritardo e saldo.
 * `showsTransport` / `showsBalance` spengono i rispettivi badge.
 */
@Composable
fun DriverRideBadges(service: ServiceCard, showsTransport: Boolean = true, showsBalance: Boolean = true) {
    // FlowRow wraps pills onto extra lines when the row is narrow, keeping 6dp between pills both
    // ways; the pill order here is transport, child seat, stop, late, balance.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (showsTransport) {
            // The transport label is a Row of icon, text and status badge, so it is centred
            // vertically within its flow line against the single pills beside it.
            DriverTransportBadge(service, Modifier.align(Alignment.CenterVertically))
        }
        // Child seat pill stays neutral.
        if (DriverRideFlags.hasChildSeat(service)) {
            NccPill(
                DriverRideFlags.labels().childSeat,
                BkChipTone.Neutral,
                icon = Icons.Outlined.ChildCare,
                modifier = Modifier.testTag("driver-flag-childseat"),
            )
        }
        // stopPill returns the ready label, or null when there is no stop pill, in which case
        // nothing is drawn.
        DriverRideFlags.stopPill(service)?.let { stop ->
            NccPill(stop, BkChipTone.Azure, icon = Icons.Outlined.Place, modifier = Modifier.testTag("driver-flag-stop"))
        }
        // A null from pillMinutes means no late pill; otherwise the minute count fills the
        // driver_late_pill string.
        LateMinutes.pillMinutes(service)?.let { minutes ->
            NccPill(
                stringResource(R.string.driver_late_pill, minutes),
                BkChipTone.Amber,
                icon = Icons.Outlined.Schedule,
                modifier = Modifier.testTag("driver-flag-late"),
            )
        }
        // The balance pill needs both the flag and a due amount; e.g. 90.0 with status "due"
        // formats through driverCurrency as a whole euro amount with no decimals.
        if (showsBalance) driverRideBalanceDue(service)?.let { due ->
            NccPill(stringResource(R.string.driver_balance_due, driverCurrency(due)), BkChipTone.Amber)
        }
    }
}

/**
 * Numero del volo/treno + badge stato live (on-time/delayed/cancelled).
 * Il volo ha la precedenza sul treno.
 */
@Composable
private fun DriverTransportBadge(card: ServiceCard, modifier: Modifier = Modifier) {
    // Copying the nullable numbers into locals lets the compiler smart-cast them to String for
    // TransportLabel inside the when branches.
    val flightNumber = card.flightNumber
    val trainNumber = card.trainNumber
    // The when has no else branch, so a card with neither number (null or empty) draws nothing.
    when {
        !flightNumber.isNullOrEmpty() ->
            TransportLabel(Icons.Filled.Flight, flightNumber, modifier) {
                FlightStatusBadge(status = card.flightStatus, delayMinutes = card.flightDelayMinutes)
            }
        !trainNumber.isNullOrEmpty() ->
            TransportLabel(Icons.Filled.Train, trainNumber, modifier) {
                TrainStatusBadge(status = card.trainStatus, delayMinutes = card.trainDelayMinutes)
            }
    }
}

/**
 * Lays out a muted transport icon, the flight or train number on one line, then the
 * caller-supplied live status badge, 4dp apart.
 */
@Composable
private fun TransportLabel(
    icon: ImageVector,
    text: String,
    modifier: Modifier,
    badge: @Composable () -> Unit,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // contentDescription is null because the number text that follows carries the meaning.
        Icon(icon, null, modifier = Modifier.size(14.dp), tint = BkColor.muted)
        Text(
            text,
            maxLines = 1,
            style = TextStyle(color = BkColor.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
        )
        badge()
    }
}

/**
 * Riga servizio dell'autista nei tre stili (Agenda, Timeline, Cruscotto).
 * onClick null → riga non interattiva.
 */
@Composable
fun DriverRideRow(
    service: ServiceCard,
    style: DriverRideRowStyle = DriverRideRowStyle.Agenda,
    phase: DayPlan.Phase? = null,
    onClick: (() -> Unit)? = null,
) {
    // Only an interactive row gets the test tag, the Button role and the click; indication = null
    // suppresses the press ripple, and remember keeps one interaction source across
    // recompositions.
    val clickable = if (onClick != null) {
        val src = remember { MutableInteractionSource() }
        Modifier.testTag("driver-ride-row").clickable(
            interactionSource = src,
            indication = null,
            role = Role.Button,
            onClick = onClick,
        )
    } else {
        Modifier
    }
    // All styles receive the same modifier; phase is only read by the Timeline style and is
    // ignored by the other two.
    when (style) {
        DriverRideRowStyle.Agenda -> AgendaRow(service, clickable)
        DriverRideRowStyle.Timeline -> TimelineRow(service, phase, clickable)
        DriverRideRowStyle.Cruscotto -> DrAgendaRow(service, clickable)
    }
}

/**
 * Card-style row: a vehicle tile on the left, then a column holding time and title on one line,
 * the meta line below and optional badges.
 */
@Composable
private fun AgendaRow(card: ServiceCard, modifier: Modifier) {
    val title = driverRideTitle(card)
    val meta = rideMeta(card, withLuggage = false) // ospite e passeggeri, senza bagagli

    Row(
        modifier = modifier.fillMaxWidth().padding(14.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // A 72dp square tile with a 24dp car icon.
        VehicleTile(72.dp, 24.dp)
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // A missing slotTime shows a dash; "tnum" gives tabular digits so times in stacked
                // rows line up.
                Text(
                    card.slotTime ?: "—",
                    modifier = Modifier.alignByBaseline(),
                    style = TextStyle(
                        color = BkColor.ink,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.ExtraBold,
                        fontFeatureSettings = "tnum",
                    ),
                    maxLines = 1,
                )
                // Both texts align by baseline so the 22sp time and 15sp title share a text
                // baseline; weight(1f) gives the title all width left after the time.
                Text(
                    title,
                    modifier = Modifier.weight(1f).alignByBaseline(),
                    style = TextStyle(color = BkColor.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Text(
                meta,
                style = TextStyle(color = BkColor.muted, fontSize = 12.5.sp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The guard keeps an empty FlowRow out of the Column, which would otherwise still add
            // a 6dp spacedBy gap.
            if (driverRideHasBadges(card)) DriverRideBadges(card)
        }
    }
}

/**
 * Compact row for the day timeline: the title with a single trailing element on the right, and a
 * badge row that avoids repeating what the trailing slot already shows.
 */
@Composable
private fun TimelineRow(card: ServiceCard, phase: DayPlan.Phase?, modifier: Modifier) {
    val title = driverRideTitle(card)
    val trailing = timelineTrailing(card, phase)
    // A transport number already shown on the right is not repeated inline; e.g. a flight card
    // with no balance and no phase gets Transport trailing, so showTransport is false.
    val showTransport = trailing != TimelineTrailing.Transport && driverRideHasTransport(card)
    // The timeline never shows the balance inline; it can only appear in the trailing slot.
    val showBalance = false
    // The same two flags go to driverRideHasBadges and DriverRideBadges, so the predicate and the
    // drawn pills agree.
    val showBadges = driverRideHasBadges(card, showTransport, showBalance)

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The Done phase greys the title and Next makes it bold; any other phase, or null, is
            // SemiBold ink.
            Text(
                title,
                modifier = Modifier.weight(1f),
                style = TextStyle(
                    color = if (phase == DayPlan.Phase.Done) BkColor.muted else BkColor.ink,
                    fontSize = 15.sp,
                    fontWeight = if (phase == DayPlan.Phase.Next) FontWeight.Bold else FontWeight.SemiBold,
                ),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            TimelineTrailingView(trailing, card, phase)
        }
        if (showBadges) DriverRideBadges(card, showTransport, showBalance)
    }
}

/** Elemento a destra del titolo nella timeline: la fase per corse concluse o prossime,
 * altrimenti il saldo, poi il trasporto. */
private fun timelineTrailing(service: ServiceCard, phase: DayPlan.Phase?): TimelineTrailing {
    // Only Done and Next produce a phase pill; any other phase, including null, falls to balance
    // first, then transport, then nothing. Example: previewTrain with phase null has 90.0 due, so
    // it gets Balance and its train number moves into the badge row.
    if (phase != DayPlan.Phase.Done && phase != DayPlan.Phase.Next) {
        if (driverRideBalanceDue(service) != null) {
            return TimelineTrailing.Balance
        }
        if (driverRideHasTransport(service)) {
            return TimelineTrailing.Transport
        }
        return TimelineTrailing.None
    }
    return TimelineTrailing.Phase
}

@Composable
private fun TimelineTrailingView(trailing: TimelineTrailing, card: ServiceCard, phase: DayPlan.Phase?) {
    when (trailing) {
        // Which pill appears is decided by DayPlan.phasePill from the phase and the card, so a
        // past ride can show NoShow instead of Completed; a null result draws nothing.
        TimelineTrailing.Phase -> when (DayPlan.phasePill(phase, card)) {
            DayPlan.PhasePill.Next -> NccPill(stringResource(R.string.driver_phase_next), BkChipTone.Azure)
            DayPlan.PhasePill.NoShow -> NccPill(stringResource(R.string.driver_phase_no_show), BkChipTone.Muted)
            DayPlan.PhasePill.Completed ->
                NccPill(
                    stringResource(R.string.driver_phase_done),
                    BkChipTone.Ok,
                    icon = Icons.Filled.CheckCircle,
                )
            null -> Unit
        }
        // The amount is read again here; the trailing ?: Unit only gives this branch a Unit type
        // when no amount is due.
        TimelineTrailing.Balance ->
            driverRideBalanceDue(card)?.let { due ->
                NccPill(stringResource(R.string.driver_balance_due, driverCurrency(due)), BkChipTone.Amber)
            } ?: Unit
        // The status badge is drawn without a modifier because it sits in a Row, not a FlowRow.
        TimelineTrailing.Transport -> DriverTransportBadge(card)
        TimelineTrailing.None -> Unit
    }
}

/** Titolo da → a; un'etichetta mancante diventa un trattino. */
internal fun driverRideTitle(service: ServiceCard): String =
    "${service.fromLabel ?: "—"} → ${service.toLabel ?: "—"}"

/** Il badge transport compare quando il numero volo/treno esiste, a prescindere dallo stato. */
internal fun driverRideHasTransport(service: ServiceCard): Boolean =
    !service.flightNumber.isNullOrEmpty() || !service.trainNumber.isNullOrEmpty()

/**
 * Saldo da incassare dall'autista: null se assente, non positivo o già incassato.
 */
internal fun driverRideBalanceDue(service: ServiceCard): Double? {
    // Example: 90.0 with status "due" returns 90.0; 90.0 with "paid" or "collected" returns null,
    // and so do 0.0 or a negative amount.
    val amount = service.balanceAmount
    if (amount == null || amount <= 0) return null
    // The status must equal a set entry exactly, so the check is case-sensitive string equality.
    if (service.balanceStatus in COLLECTED_BALANCE_STATUSES) return null
    return amount
}

/** Stati balance che significano "incassato". Un balance_status sconosciuto
 * mostra il badge (fail-open). */
private val COLLECTED_BALANCE_STATUSES = setOf("collected", "paid")

/**
 * True when at least one badge would be shown.
 */
internal fun driverRideHasBadges(
    service: ServiceCard,
    showsTransport: Boolean = true,
    showsBalance: Boolean = true,
): Boolean =
    (showsTransport && driverRideHasTransport(service)) ||
        DriverRideFlags.hasChildSeat(service) ||
        DriverRideFlags.hasStop(service) ||
        LateMinutes.pillMinutes(service) != null ||
        (showsBalance && driverRideBalanceDue(service) != null)

/** Euro amount in Italian format; whole amounts drop the decimals. */
fun driverCurrency(value: Double): String {
    // A new formatter is built on each call and set to Italian grouping and decimal separators.
    val format = NumberFormat.getCurrencyInstance(Locale.ITALY)
    // The currency is fixed to EUR rather than taken from the locale.
    format.currency = Currency.getInstance("EUR")
    // Reducing the maximum to 0 also lowers the currency default minimum, so 90.0 prints with no
    // decimals, while 12.5 keeps two and prints as 12,50.
    format.maximumFractionDigits = if (value % 1.0 == 0.0) 0 else 2
    return format.format(value)
}

/**
 * Meta riga (ospite, passeggeri, bagagli opzionali), separati da " · ".
 */
@Composable
fun rideMeta(service: ServiceCard, withLuggage: Boolean): String =
    listOfNotNull(
        service.guestName?.takeIf { it.isNotEmpty() },
        pluralStringResource(R.plurals.driver_passengers, service.pax, service.pax),
        service.luggage?.takeIf { withLuggage && it.isNotEmpty() },
    ).joinToString(" · ")

/** Tile auto vuota con icona centrata. */
@Composable
fun VehicleTile(side: Dp, iconSize: Dp, modifier: Modifier = Modifier) {
    // The tile is a square of side dp, clipped to the NccRadius.tile corners and filled with card2
    // before the icon is centred on it.
    Box(
        modifier = modifier
            .size(side)
            .clip(RoundedCornerShape(NccRadius.tile))
            .background(BkColor.card2),
        contentAlignment = Alignment.Center,
    ) {
        // The car icon is decorative, so it has no content description, and it is tinted faint
        // against the tile.
        Icon(
            Icons.Filled.DirectionsCar,
            contentDescription = null,
            modifier = Modifier.size(iconSize),
            tint = BkColor.faint,
        )
    }
}

/** Badge inline del cruscotto: numero volo/treno, stato trasporto, ritardo,
 * seggiolino, sosta e saldo. */
@Composable
internal fun DrRideBadges(service: ServiceCard) {
    // Cruscotto variant of the badge row with its own order: number, live status, late, child
    // seat, stop, balance; unlike DriverRideBadges it has no switches, so transport and balance
    // always show when present.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Empty strings count as missing, matching driverRideHasTransport, so the badge guard and
        // this row agree.
        val flightNumber = service.flightNumber?.takeIf { it.isNotEmpty() }
        val trainNumber = service.trainNumber?.takeIf { it.isNotEmpty() }
        // The status badge is picked with the same flight-over-train precedence as the number
        // pill, so number and status always refer to the same transport.
        val badge = when {
            flightNumber != null -> DetailSheetPlan.transportBadge(
                isTrain = false,
                status = service.flightStatus,
                delay = service.flightDelayMinutes,
            )
            trainNumber != null -> DetailSheetPlan.transportBadge(
                isTrain = true,
                status = service.trainStatus,
                delay = service.trainDelayMinutes,
            )
            else -> null
        }
        when {
            flightNumber != null ->
                DrPill(flightNumber, icon = Icons.Filled.Flight)
            trainNumber != null ->
                DrPill(trainNumber, icon = Icons.Filled.Train)
        }
        // The status is drawn as a separate pill after the number, with text from
        // drTransportBadgeText and the badge tone mapped through drTone().
        badge?.let { DrPill(drTransportBadgeText(it), tone = it.tone.drTone()) }
        LateMinutes.pillMinutes(service)?.let { minutes ->
            DrPill(
                stringResource(R.string.driver_late_pill, minutes),
                icon = Icons.Outlined.Schedule,
                tone = DrTone.Amber,
                modifier = Modifier.testTag("driver-flag-late"),
            )
        }
        // Child seat pill keeps the default tone.
        if (DriverRideFlags.hasChildSeat(service)) {
            DrPill(
                DriverRideFlags.labels().childSeat,
                icon = Icons.Outlined.ChildCare,
                modifier = Modifier.testTag("driver-flag-childseat"),
            )
        }
        DriverRideFlags.stopPill(service)?.let { stop ->
            DrPill(
                stop,
                icon = Icons.Outlined.Place,
                tone = DrTone.Azure,
                modifier = Modifier.testTag("driver-flag-stop"),
            )
        }
        // The cruscotto balance is formatted with drEuro instead of driverCurrency, and the pill
        // reuses the Schedule icon.
        driverRideBalanceDue(service)?.let { due ->
            DrPill(
                stringResource(R.string.driver_balance_due, drEuro(due)),
                icon = Icons.Outlined.Schedule,
                tone = DrTone.Amber,
            )
        }
    }
}

/**
 * Riga agenda del cruscotto: ora (58dp), separatore hairline, contenuto e chevron.
 */
@Composable
private fun DrAgendaRow(card: ServiceCard, modifier: Modifier) {
    // Colours come from the LocalDr composition local, so this row expects to be inside a DrTheme,
    // as in the cruscotto previews.
    val dr = LocalDr.current
    // height(IntrinsicSize.Min) sizes the row to its content so the separator's fillMaxHeight
    // spans just the row; heightIn keeps the row at least 48dp tall.
    Row(
        modifier = modifier.fillMaxWidth()
            .heightIn(min = 48.dp)
            .height(IntrinsicSize.Min)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The fixed 58dp time column keeps titles aligned from row to row whatever the time width.
        Text(
            card.slotTime ?: "—",
            modifier = Modifier.width(58.dp),
            style = TextStyle(color = dr.ink, fontSize = 20.sp, fontFeatureSettings = "tnum"),
            maxLines = 1,
        )
        // A 1dp hairline separator, inset 2dp top and bottom, between the time and the content.
        Box(
            modifier = Modifier
                .width(1.dp)
                .fillMaxHeight()
                .padding(vertical = 2.dp)
                .background(dr.hairline),
        )
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Text(
                driverRideTitle(card),
                style = TextStyle(color = dr.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Unlike rideMeta, this meta line uses the plain driver_pax_count string, not a plural
            // resource, and never includes luggage.
            val meta = listOfNotNull(
                card.guestName?.takeIf { it.isNotEmpty() },
                stringResource(R.string.driver_pax_count, card.pax),
            ).joinToString(" · ")
            Text(
                meta,
                style = TextStyle(color = dr.muted, fontSize = 14.sp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Same guard as the agenda row; the extra 3dp top padding separates the pills from the
            // meta text.
            if (driverRideHasBadges(card)) {
                Box(modifier = Modifier.padding(top = 3.dp)) {
                    DrRideBadges(card)
                }
            }
        }
        // The chevron is decorative; the 3dp top padding lines it up with the title's first line.
        Icon(
            Icons.Filled.ChevronRight,
            contentDescription = null,
            modifier = Modifier.padding(top = 3.dp).size(18.dp),
            tint = dr.faint,
        )
    }
}

/**
 * Default style is Agenda, and with no onClick the preview rows are not interactive.
 */
@Preview
@Composable
private fun DriverRideRowAgendaPreview() = NccTheme {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        DriverRideRow(previewNext)
        DriverRideRow(previewTrain)
    }
}

@Preview
@Composable
private fun DriverRideRowTimelinePreview() = NccTheme {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // previewNext with phase Next shows a phase pill on the right, so its flight number stays
        // in the badge row.
        DriverRideRow(previewNext, DriverRideRowStyle.Timeline, DayPlan.Phase.Next)
        // No phase, so the 90.0 due takes the trailing slot and the train number goes inline.
        DriverRideRow(previewTrain, DriverRideRowStyle.Timeline)
        // The Done phase greys the title; the trailing pill comes from DayPlan.phasePill.
        DriverRideRow(previewNext, DriverRideRowStyle.Timeline, DayPlan.Phase.Done)
    }
}

@Preview
@Composable
private fun DriverRideRowCruscottoNightPreview() = DrTheme(dark = true) {
    Column {
        DriverRideRow(previewNext, DriverRideRowStyle.Cruscotto)
        DriverRideRow(previewTrain, DriverRideRowStyle.Cruscotto)
    }
}

@Preview
@Composable
private fun DriverRideRowCruscottoDayPreview() = DrTheme(dark = false) {
    Column {
        DriverRideRow(previewNext, DriverRideRowStyle.Cruscotto)
        DriverRideRow(previewTrain, DriverRideRowStyle.Cruscotto)
    }
}

/**
 * Covers a delayed flight, child seat, stop and no balance, so no balance pill appears in any
 * style.
 */
private val previewNext = ServiceCard(
    id = "srv-next",
    slotTime = "18:30",
    fromLabel = "Aeroporto di Napoli",
    toLabel = "Amalfi",
    pax = 3,
    luggage = "3 valigie",
    childSeat = true,
    flightNumber = "BA2604",
    flightStatus = "delayed",
    flightDelayMinutes = 15,
    status = "confirmed",
    guestName = "Giulia Marino",
    source = "bk",
    stopName = "Pompei",
    stopMinutes = 60,
)

/**
 * Covers an on-time train with 90.0 due in status "due", which produces a balance pill in every
 * style.
 */
private val previewTrain = ServiceCard(
    id = "srv-train",
    slotTime = "20:30",
    fromLabel = "Napoli Centrale stazione ferroviaria",
    toLabel = "Positano, Hotel Le Sirenuse",
    pax = 4,
    trainNumber = "FR 9541",
    trainStatus = "on_time",
    balanceAmount = 90.0,
    balanceStatus = "due",
    status = "confirmed",
    guestName = "Elena Ferri",
    source = "bk",
)
