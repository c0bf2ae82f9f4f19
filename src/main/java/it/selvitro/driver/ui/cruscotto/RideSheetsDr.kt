/*
 * Two Compose bottom sheets for ending a ride, plus a euro formatter for amounts. The close sheet
 * takes the balance due from CheckpointLogic and gets the offered close options and a default from
 * CloseFlow.plan. It sends the driver's choice and note through DriverActions.close. The no-show
 * sheet shows how long the driver has waited since the on_location checkpoint, then calls
 * api.noShow. Both sheets keep a busy flag that blocks a second submit while a request runs,
 * rethrow cancellation, and show failures as error text inside the sheet.
 */
package it.selvitro.driver.ui.cruscotto

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.model.RideLivePills
import it.selvitro.core.model.ServiceCard
import it.selvitro.driver.R
import it.selvitro.driver.data.CloseResponse
import it.selvitro.driver.data.DriverApi
import it.selvitro.driver.data.DriverApiException
import it.selvitro.driver.logic.CheckpointLogic
import it.selvitro.driver.shell.DriverActions
import it.selvitro.driver.shell.DriverLiveStore
import java.time.Duration
import java.time.Instant
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/*
 * The ride-family bottom sheets: the Close-Ride incasso sheet and the no-show
 * confirm, in the dark sheet idiom DrSheet/DrPrimaryButton shared with the
 * checkpoint sheets.
 */

@Composable
fun CloseRideSheetDr(
    service: ServiceCard,
    api: DriverApi,
    store: DriverLiveStore,
    onDone: (CloseResponse) -> Unit,
    onClose: () -> Unit,
) {
    val c = LocalDr.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // due may be null, which switches the sheet to the nothing-to-collect text below; it is read
    // from service on every composition.
    val due = CheckpointLogic.balanceDue(service)
    // plan.first is the list of options to offer and plan.second the preselected one;
    // remember(due) rebuilds the plan only when the amount changes.
    val plan = remember(due) { CloseFlow.plan(due) }
    // The remember has no key, so choice is set from plan.second only on first composition and
    // keeps the driver's pick (or the old default) if due later changes.
    var choice by remember { mutableStateOf(plan.second) }
    var notes by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Resolved here because stringResource is composable and cannot be called from the coroutine's
    // catch block below.
    val notSent = stringResource(R.string.driver_close_not_sent)

    DrSheet(
        title = stringResource(R.string.driver_close_title),
        cancel = stringResource(R.string.driver_ride_cancel),
        onCancel = onClose,
        content = {
            if (due != null) {
                Text(
                    text = drEuro(due),
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    style = TextStyle(color = c.amber, fontSize = 44.sp, fontWeight = FontWeight.Light),
                )
                Text(
                    text = stringResource(R.string.driver_close_balance),
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    style = TextStyle(color = c.muted, fontSize = 13.sp),
                )
            } else {
                Text(
                    text = stringResource(R.string.driver_close_nothing),
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    style = TextStyle(color = c.ink, fontSize = 17.sp),
                )
            }
            if (plan.first.size > 1) {
                // The selector only appears when there is more than one option; with a single
                // option, choice stays at plan.second and is sent without being shown.
                SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                    plan.first.forEachIndexed { index, option ->
                        SegmentedButton(
                            selected = choice == option,
                            onClick = { choice = option },
                            shape = SegmentedButtonDefaults.itemShape(index, plan.first.size),
                        ) { Text(stringResource(closeChoiceLabel(option))) }
                    }
                }
            }
            OutlinedTextField(
                value = notes,
                onValueChange = { notes = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.driver_note_optional)) },
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = c.ink, unfocusedTextColor = c.ink,
                    focusedLabelColor = c.muted, unfocusedLabelColor = c.muted,
                ),
            )
            error?.let { Text(it, modifier = Modifier.testTag("close-error"), style = TextStyle(color = c.danger, fontSize = 13.sp)) }
        },
        primary = {
            DrPrimaryButton(
                text = stringResource(R.string.driver_close_confirm),
                modifier = Modifier.testTag("driver-close-confirm"),
                loading = busy,
            ) {
                // The flag is checked and set on the click before launching, so a second tap while
                // the request runs does nothing.
                if (busy) return@DrPrimaryButton
                busy = true
                scope.launch {
                    try {
                        // Receives the selected choice and the raw note text, which may be empty;
                        // error is cleared before onDone so a retry that succeeds leaves no stale
                        // message.
                        val response = DriverActions.close(service, choice, notes, api, store, context)
                        error = null
                        onDone(response)
                    } catch (err: CancellationException) {
                        // Cancellation, for example when the sheet leaves composition and its
                        // scope is cancelled, must propagate rather than be shown as a failure.
                        throw err
                    } catch (err: Exception) {
                        // CloseFlow.message turns the exception into display text, with the
                        // not-sent string as its fallback.
                        error = CloseFlow.message(err, notSent)
                    } finally {
                        // Runs on success and failure alike, so the button is enabled again after
                        // an error and the driver can retry.
                        busy = false
                    }
                }
            }
        },
    )
}

/**
 * now comes from the caller, so the elapsed wait and progress bar change only when the caller
 * recomposes with a newer instant.
 */
@Composable
fun NoShowSheetDr(
    service: ServiceCard,
    now: Instant,
    api: DriverApi,
    onDone: () -> Unit,
    onClose: () -> Unit,
) {
    val c = LocalDr.current
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // With no checkpointDone list or no on_location entry, onLocationAt is null and the wait
    // section below is skipped.
    val fallback = stringResource(R.string.driver_noshow_error)
    // The on_location instant → live elapsed wait, at minute precision.
    val onLocationAt = service.checkpointDone?.firstOrNull { it.phase == "on_location" }?.at
    DrSheet(
        title = stringResource(R.string.driver_noshow_title),
        cancel = stringResource(R.string.driver_ride_cancel),
        onCancel = onClose,
        content = {
            val since = RideLivePills.romeTime(onLocationAt)
            val arrived = RideLivePills.parseInstant(onLocationAt)
            if (arrived != null && since != null) {
                // toMinutes truncates, e.g. arrived 10:00:00 and now 10:17:40 gives 17; a now
                // earlier than arrival gives 0 instead of a negative wait.
                val waitMin = Duration.between(arrived, now).toMinutes().coerceAtLeast(0).toInt()
                Text(
                    text = stringResource(R.string.driver_noshow_since, since),
                    style = TextStyle(color = c.muted, fontSize = 15.sp),
                )
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Progress toward the 30-minute mark, capped at full.
                    val fraction = remember(waitMin) { { (waitMin / 30f).coerceAtMost(1f) } }
                    LinearProgressIndicator(
                        progress = fraction,
                        modifier = Modifier.fillMaxWidth(),
                        color = c.amber,
                        trackColor = c.surface2,
                    )
                    Text(
                        text = stringResource(R.string.driver_noshow_wait, waitMin),
                        style = TextStyle(color = c.muted, fontSize = 13.sp),
                    )
                }
            }
            Text(
                text = stringResource(R.string.driver_noshow_body),
                style = TextStyle(color = c.muted, fontSize = 15.sp),
            )
            error?.let { Text(it, style = TextStyle(color = c.danger, fontSize = 13.sp)) }
        },
        primary = {
            DrPrimaryButton(
                text = stringResource(R.string.driver_noshow_confirm),
                modifier = Modifier.testTag("driver-noshow-confirm"),
                danger = true,
                loading = busy,
            ) {
                // Same double-tap guard as the close sheet.
                if (busy) return@DrPrimaryButton
                busy = true
                scope.launch {
                    try {
                        // Only the service id is sent, and onDone receives no response body.
                        api.noShow(service.id)
                        onDone()
                    } catch (err: CancellationException) {
                        throw err
                    } catch (err: Exception) {
                        // Only a DriverApiException.Server message is shown as it is; any other
                        // exception, or a Server error with a null message, shows the generic
                        // no-show error string.
                        error = (err as? DriverApiException.Server)?.message ?: fallback
                    } finally {
                        busy = false
                    }
                }
            }
        },
    )
}

/**
 * The when is used as an expression with no else branch, so it must cover every CloseChoice case
 * to compile. Nothing reuses the same label as the sheet's nothing-due text.
 */
private fun closeChoiceLabel(choice: CloseChoice): Int = when (choice) {
    CloseChoice.Cash -> R.string.driver_collect_cash
    CloseChoice.Card -> R.string.driver_collect_card
    CloseChoice.Other -> R.string.driver_collect_other
    CloseChoice.Nothing -> R.string.driver_close_nothing
}

/**
 * Whole amounts drop the decimals, e.g. 35.0 gives "€ 35". Others use two decimals with an Italian
 * comma, e.g. 35.5 gives "€ 35,50".
 */
fun drEuro(value: Double): String =
    if (value % 1.0 == 0.0) "€ ${value.toInt()}" else "€ ${"%.2f".format(Locale.ITALY, value)}"
