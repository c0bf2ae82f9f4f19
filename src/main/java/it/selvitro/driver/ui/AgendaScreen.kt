/*
 * Shows the driver's upcoming agenda. It fetches every planned day through the driver API in
 * parallel and merges the results into remembered state. It then renders them in a lazy column as
 * a spinner, a retry panel, a partial-failure notice or per-day sections. AgendaScreen owns
 * loading and refreshing. AgendaBody is stateless and only reads the days list, so previews can
 * feed it the fixed data from previewDays. The reloadSignal effect, pull-to-refresh and the retry
 * button all call the same load function, and each successful day then chooses an empty, wide or
 * narrow layout.
 */
package it.selvitro.driver.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Devices
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.StatusBarIcons
import it.selvitro.core.model.ServiceCard
import it.selvitro.driver.R
import it.selvitro.driver.data.DriverApi
import it.selvitro.driver.logic.AgendaPlan
import it.selvitro.driver.logic.DayPlan
import it.selvitro.driver.shell.DriverNav
import it.selvitro.driver.shell.DriverRoute
import it.selvitro.driver.shell.DriverTab
import it.selvitro.driver.ui.cruscotto.DrCard
import it.selvitro.driver.ui.cruscotto.DrDayRow
import it.selvitro.driver.ui.cruscotto.DrSecondaryButton
import it.selvitro.driver.ui.cruscotto.DrTheme
import it.selvitro.driver.ui.cruscotto.LocalDr

import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * Driver agenda: the upcoming days ([AgendaPlan]) with their rides, pull-to-refresh and a retry button
 * when every day failed to load. On a wide screen (≥600dp) each day is a 2-column grid of ride cards.
 * Tapping a ride opens it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AgendaScreen(
    api: DriverApi,
    nav: DriverNav,
    reloadSignal: Int,
    driverName: String = "",
    state: AgendaState = remember { AgendaState() },
) {
    // Delegating to state.days keeps the loaded list in AgendaState, which a caller can hoist.
    // Null means nothing has been stored yet, and the body shows the spinner for it.
    var days by state::days
    // Only the pull gesture sets this flag, so loads started by reloadSignal or by retry never
    // show the pull indicator.
    var refreshing by remember { mutableStateOf(false) }
    // This scope belongs to the composition, so refresh and retry loads launched in it are
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // The effect, refresh and retry can each run this at the same time. Each run merges against
    // whatever days holds when its own fetches finish, not when it started.
    suspend fun load() {
        // All days are fetched in parallel; the state is only touched once every fetch has finished.
        val now = Instant.now()
        // If any loadAgendaDay call throws, coroutineScope cancels the sibling fetches and
        // rethrows, so days is left untouched.
        val results = coroutineScope { AgendaPlan.days.map { async { loadAgendaDay(api, it, now) } }.awaitAll() }
        // If reloadSignal changed or the screen was disposed while fetching, this throws
        // CancellationException, so stale results never reach the state.
        currentCoroutineContext().ensureActive()
        // The current list is passed along with the fresh results; on the first load it is still
        // null.
        val merged = AgendaPlan.merge(days, results)
        // Non cancellare una vista riuscita a un refresh totalmente fallito (AgendaPlan.outcome).
        if (AgendaPlan.outcome(merged) == AgendaPlan.Outcome.AllFailed && days != null) return
        // On a first load that fails completely, days is null, so the AllFailed list is stored
        // anyway and the error panel with retry replaces the spinner.
        days = merged
    }
    // Reloads every time reloadSignal changes.
    LaunchedEffect(reloadSignal) { load() }

    // Status bar icons follow the night palette.
    StatusBarIcons(LocalDr.current.isNight)

    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = { scope.launch { refreshing = true; load(); refreshing = false } },
        modifier = Modifier.fillMaxSize(),
    ) {
        // The tomorrow key is recomputed from the current instant on every recomposition, and
        // sections compares it with each day's key.
        AgendaBody(
            days = days,
            tomorrowKey = DayPlan.dayKey(1, Instant.now()),
            driverName = driverName,
            onRetry = { scope.launch { load() } },
            onOpen = remember(nav) { { card -> nav.push(DriverRoute.Ride(card), DriverTab.Agenda) } },
        )
    }
}

@Composable
internal fun AgendaBody(
    days: List<AgendaPlan.Day>?,
    tomorrowKey: String?,
    driverName: String,
    onRetry: () -> Unit,
    onOpen: (ServiceCard) -> Unit,
) {
    val colors = LocalDr.current
    // From 600dp up the days are laid out as a 2-column grid (WideDay), below as one card per day.
    val wide = LocalConfiguration.current.screenWidthDp >= 600
    Box(
        Modifier.fillMaxSize().background(colors.bg),
        contentAlignment = Alignment.TopCenter,
    ) {
        LazyColumn(
            // Reading column capped at 1100dp and centred; narrower screens simply fill the width.
            Modifier.widthIn(max = 1100.dp).fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Lazy item keys must be unique, so day keys must differ from each other and from the
            // fixed keys "title", "loading", "error" and "partial".
            item(key = "title") {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        stringResource(R.string.driver_tab_agenda),
                        Modifier.semantics { heading() },
                        style = TextStyle(color = colors.ink, fontSize = 34.sp, fontWeight = FontWeight.Bold),
                    )
                    Text(
                        stringResource(R.string.driver_agenda_kicker),
                        style = TextStyle(color = colors.muted, fontSize = 17.sp),
                    )
                }
            }
            if (days == null) {
                item(key = "loading") { Box(Modifier.fillMaxWidth().height(240.dp), Alignment.Center) { CircularProgressIndicator(color = colors.azure) } }
            } else when (AgendaPlan.outcome(days)) {
                AgendaPlan.Outcome.AllFailed -> item(key = "error") {
                    Column(
                        Modifier.fillMaxWidth().heightIn(min = 200.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
                    ) {
                        Text(stringResource(R.string.driver_agenda_load_error), style = TextStyle(color = colors.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold))
                        DrSecondaryButton(
                            text = stringResource(R.string.driver_retry),
                            icon = Icons.Filled.Refresh,
                            onClick = onRetry,
                            modifier = Modifier.widthIn(max = 220.dp),
                        )
                    }
                }
                is AgendaPlan.Outcome.Partial -> {
                    // The notice is its own item, placed above the days that did load.
                    item(key = "partial") { PartialNotice() }
                    sections(days, tomorrowKey, wide, driverName, onOpen)
                }
                AgendaPlan.Outcome.Complete -> sections(days, tomorrowKey, wide, driverName, onOpen)
            }
        }
    }
}

@Composable
internal fun PartialNotice() {
    val d = LocalDr.current
    val shape = RoundedCornerShape(14.dp)
    Row(
        Modifier.fillMaxWidth().background(d.amber.copy(alpha = 0.10f), shape).border(1.dp, d.hairline, shape).padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has a null content description, so accessibility services read only the notice
        // text.
        Icon(Icons.Outlined.WarningAmber, null, tint = d.amber)
        Text(stringResource(R.string.driver_agenda_partial), style = TextStyle(color = d.ink, fontSize = 14.sp))
    }
}

/**
 * Emits one lazy item per successfully loaded day, in the order the days list holds them.
 */
private fun LazyListScope.sections(
    days: List<AgendaPlan.Day>, tomorrowKey: String?, wide: Boolean, driverName: String, onOpen: (ServiceCard) -> Unit,
) {
    // Days whose load failed (services == null) are left out.
    for (day in days.filter { it.services != null }) {
        item(key = day.key) {
            // The filter above already excluded null, but the check doesn't carry into this item
            // lambda, so orEmpty only supplies a non-null type.
            val services = day.services.orEmpty()
            // The day gets the tomorrow prefix only when its key equals tomorrowKey; a null
            // tomorrowKey therefore never matches.
            val label = agendaDayLabel(day.date, day.key == tomorrowKey, stringResource(R.string.driver_agenda_tomorrow), currentLocale())
            // The empty check comes first, so a day without rides shows EmptyDay even on a wide
            // screen.
            when {
                services.isEmpty() -> EmptyDay(label)
                wide -> WideDay(label, services, driverName, onOpen)
                else -> DayCard(label, services, driverName, onOpen)
            }
        }
    }
}

/** Resolves the locale of the current configuration (a plain fun can't read `@Composable LocalConfiguration`). */
@Composable
private fun currentLocale(): Locale =
    LocalConfiguration.current.locales[0] ?: Locale.getDefault()

/** Day label for the agenda: abbreviated day-of-week + day-of-month, prefixed with the localized
 *  "tomorrow" label when [isTomorrow]. */
fun agendaDayLabel(date: LocalDate, isTomorrow: Boolean, tomorrow: String, locale: Locale): String {
    // The "EEE" pattern is lowercase in some locales, so the first letter is title-cased.
    val dow = date.format(DateTimeFormatter.ofPattern("EEE", locale)).replaceFirstChar { it.titlecase(locale) }
    // For example, a Monday the 5th in an English locale becomes "Mon 5", or "<tomorrow label> ·
    // Mon 5" when isTomorrow is true.
    val day = "$dow ${date.dayOfMonth}"
    return if (isTomorrow) "$tomorrow · $day" else day
}

@Composable
private fun DayTitle(label: String, modifier: Modifier = Modifier) {
    Text(
        label,
        modifier.semantics { heading() },
        style = TextStyle(color = LocalDr.current.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
    )
}

/** A single ride row; tapping it opens the ride. */
@Composable
private fun RideButton(card: ServiceCard, driverName: String, onOpen: (ServiceCard) -> Unit) {
    // Only the text before the first space is passed as the first name; a name without a space is
    // passed whole, and an empty name stays empty.
    DrDayRow(card, timeOnly = false, driverFirstName = driverName.substringBefore(' '), onClick = { onOpen(card) })
}

/** Narrow layout: all rides of the day inside one card, separated by hairlines. */
@Composable
private fun DayCard(label: String, services: List<ServiceCard>, driverName: String, onOpen: (ServiceCard) -> Unit) {
    val d = LocalDr.current
    DrCard(padding = 0.dp) {
        DayTitle(label, Modifier.padding(horizontal = 16.dp, vertical = 13.dp))
        for (card in services) {
            // A hairline is drawn before every ride, including the first, which also separates the
            // title from the first row.
            Box(Modifier.fillMaxWidth().height(1.dp).background(d.hairline))
            RideButton(card, driverName, onOpen)
        }
    }
}

/** Wide layout: every ride gets its own card, two cards per row, no dividers. */
@Composable
private fun WideDay(label: String, services: List<ServiceCard>, driverName: String, onOpen: (ServiceCard) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        DayTitle(label, Modifier.padding(horizontal = 4.dp))
        // For example, three rides give the rows [first, second] and [third].
        for (pairSlice in services.chunked(2)) {
            // IntrinsicSize.Min sizes the row to its tallest child, which is what lets the
            // fillMaxHeight boxes and cards below match that height.
            Row(
                Modifier.height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for (card in pairSlice) {
                    // Both cards of a row stretch to the height of the taller one.
                    Box(Modifier.weight(1f).fillMaxHeight(), Alignment.TopStart) {
                        DrCard(padding = 0.dp, modifier = Modifier.fillMaxHeight()) { RideButton(card, driverName, onOpen) }
                    }
                }
                // A lone card in the last row is paired with an equal-weight spacer, so it keeps
                // half the width instead of stretching across the row.
                if (pairSlice.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun EmptyDay(label: String) {
    Text(
        stringResource(R.string.driver_agenda_empty_day, label),
        Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
        style = TextStyle(color = LocalDr.current.faint, fontSize = 15.sp),
    )
}

/**
 * Fixed sample data for the previews: a day with two rides (one with a stop), an empty day, and a
 * day with one ride that carries a balance. In the ride helper, passing a balance also sets
 * balanceStatus, and passing a stop sets stopMinutes to 60.
 */
internal fun previewDays(): List<AgendaPlan.Day> {
    fun ride(
        id: String, time: String, origin: String, dest: String, pax: String, seats: Int,
        stop: String? = null, balance: Double? = null,
    ): ServiceCard =
        ServiceCard(
            id = id, slotTime = time,
            fromLabel = origin, toLabel = dest,
            pax = seats,
            balanceAmount = balance,
            balanceStatus = balance?.let { "due" },
            status = "confirmed",
            guestName = pax,
            source = "bk",
            stopName = stop,
            stopMinutes = stop?.let { 60 },
        )
    return listOf(
        AgendaPlan.Day("2026-10-10", LocalDate.parse("2026-10-10"), listOf(
            ride("a", "07:15", "Positano", "Aeroporto di Napoli", "Mark Jensen", 2),
            ride("b", "16:00", "Amalfi", "Napoli Centrale", "Chiara Russo", 4, stop = "Pompei"),
        )),
        AgendaPlan.Day("2026-10-11", LocalDate.parse("2026-10-11"), emptyList()),
        AgendaPlan.Day("2026-10-12", LocalDate.parse("2026-10-12"), listOf(
            ride("c", "10:30", "Ravello", "Sorrento", "Élise Martin", 1, balance = 120.0),
        )),
    )
}

@Composable
private fun PreviewAgenda(dark: Boolean) = DrTheme(dark) {
    val plan = previewDays()
    // The first day's key is passed as tomorrowKey, so that day shows the tomorrow prefix in the
    // previews.
    AgendaBody(plan, plan[0].key, driverName = "Marco", onRetry = {}, onOpen = {})
}

@Preview
@Composable private fun AgendaNightPreview() { PreviewAgenda(dark = true) }

@Preview
@Composable private fun AgendaDayPreview() { PreviewAgenda(dark = false) }

/**
 * The tablet device is wider than 600dp, so this preview renders the two-column WideDay layout.
 */
@Preview(device = Devices.PIXEL_TABLET)
@Composable private fun AgendaTabletPreview() { PreviewAgenda(dark = true) }
