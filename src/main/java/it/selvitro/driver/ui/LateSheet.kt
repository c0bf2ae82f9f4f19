/*
 * Lets the driver report how many minutes late they will be for a ride. Once the report is
 * accepted, it offers a WhatsApp link to tell the guest. LateSheet keeps the chip, the free-text
 * minutes and the sent value in saveable state, recomputes the minutes on every recomposition, and
 * passes them to onSend inside a coroutine. On failure, lateErrorText picks the text shown under
 * the field, and isLateRefusal decides whether onRefused is also called. The sheet has two phases
 * keyed on sent: input while it is null, confirmation afterwards.
 */
package it.selvitro.driver.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.model.ServiceCard
import it.selvitro.driver.R
import it.selvitro.driver.data.DriverApiException
import it.selvitro.driver.logic.LateMinutes
import it.selvitro.driver.ui.cruscotto.DrField
import it.selvitro.driver.ui.cruscotto.DrPill
import it.selvitro.driver.ui.cruscotto.DrPrimaryButton
import it.selvitro.driver.ui.cruscotto.DrSheet
import it.selvitro.driver.ui.cruscotto.DrTone
import it.selvitro.driver.ui.cruscotto.LocalDr
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Pannello per segnalare un ritardo: i minuti si scelgono da un chip o dal campo libero
 * e si inviano con [onSend]. Dopo l'invio mostra la conferma e, se l'ospite ha un numero,
 * un tasto per avvisarlo su WhatsApp con il messaggio già precompilato.
 *
 * Se il backend rifiuta il ritardo (409/403) viene chiamato [onRefused].
 */
@Composable
fun LateSheet(
    service: ServiceCard,
    driverName: String,
    onSend: suspend (Int) -> Unit,
    onSent: (Int) -> Unit,
    onDismiss: () -> Unit,
    onRefused: () -> Unit = {},
) {
    val colors = LocalDr.current
    val context = LocalContext.current
    val userMessage = rememberUserMessage()
    // These texts are read here, during composition, because stringResource is composable and
    // cannot be called from the coroutine that later passes them to lateErrorText.
    val msgRange = stringResource(R.string.driver_late_range)
    val msgOnLocation = stringResource(R.string.driver_late_already_on_site)
    val msgClosed = stringResource(R.string.driver_late_ride_closed)

    // The chip starts at 10. Like the free field and sent, it is saveable, so the choice and the
    // confirmed state survive activity recreation.
    var chip by rememberSaveable { mutableStateOf(10) }
    var other by rememberSaveable { mutableStateOf("") }
    // Null means nothing has been accepted yet. A value holds the minutes that onSend accepted,
    // and it switches both content and primary to the confirmation phase.
    var sent by rememberSaveable { mutableStateOf<Int?>(null) }
    // These use plain remember, so after recreation they start over as false and null, when the
    // scope that ran the request has already been cancelled.
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // A null result disables the send button and, when the field has text, shows the range
    // message.
    val minutes = LateMinutes.resolve(chip, other)

    // trimEnd strips trailing spaces and '·' characters from the formatted subtitle; for example,
    // a text ending "18:30 · " becomes "18:30". A null slotTime is shown as a dash, and a null
    // guestName formats as an empty string.
    DrSheet(
        title = stringResource(R.string.driver_late_title),
        subtitle = stringResource(
            R.string.driver_late_subtitle,
            service.slotTime ?: "—",
            service.guestName.orEmpty(),
        ).trimEnd(' ', '·'),
        cancel = stringResource(
            if (sent == null) R.string.driver_ride_cancel else R.string.driver_close,
        ),
        onCancel = onDismiss,
        content = {
            val already = sent
            if (already == null) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (c in LateMinutes.CHIPS) {
                        // A chip is drawn selected only while the free field is empty, so typing
                        // any digit visually deselects every chip.
                        val on = chip == c && other.isEmpty()
                        val shape = RoundedCornerShape(12.dp)
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .heightIn(min = 48.dp)
                                .clip(shape)
                                .background(if (on) colors.azure else colors.surface2)
                                .border(1.dp, colors.hairline, shape)
                                .selectable(selected = on, role = Role.RadioButton) {
                                    // Clearing the free field makes the tapped chip the only input
                                    // left for LateMinutes.resolve.
                                    chip = c
                                    other = ""
                                }
                                .testTag("driver-late-chip-$c"),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                "+${c}′",
                                maxLines = 1,
                                style = TextStyle(
                                    color = if (on) colors.onPrimary else colors.ink,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    fontFeatureSettings = "tnum",
                                ),
                            )
                        }
                    }
                }
                // The input keeps digits only, capped at three; for example, "1a25x0" becomes
                // "125". The result can still be a number that resolve rejects.
                DrField(
                    value = other,
                    onValueChange = { other = it.filter(Char::isDigit).take(3) },
                    label = stringResource(R.string.driver_late_other_minutes),
                    modifier = Modifier.testTag("driver-late-minutes"),
                    keyboardType = KeyboardType.Number,
                )
                // The range warning is tied to typed text, so an empty field never shows it.
                if (other.isNotBlank() && minutes == null) {
                    Text(
                        msgRange,
                        style = TextStyle(color = colors.danger, fontSize = 13.sp),
                    )
                }
                // error is only set by a failed send and is cleared when the next send starts. It
                // stays visible because sent remains null after a failure.
                error?.let {
                    Text(
                        it,
                        modifier = Modifier.testTag("driver-late-error"),
                        style = TextStyle(color = colors.danger, fontSize = 13.sp),
                    )
                }
            } else {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Filled.CheckCircle,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = colors.ok,
                    )
                    Text(
                        stringResource(R.string.driver_late_sent),
                        style = TextStyle(color = colors.ok, fontSize = 15.sp),
                    )
                }
                // already is the minutes value that was actually accepted, not the current chip or
                // field, which could have changed while the request ran.
                DrPill(
                    text = stringResource(R.string.driver_late_pill, already),
                    icon = Icons.Outlined.Schedule,
                    tone = DrTone.Amber,
                )
            }
        },
        primary = {
            val already = sent
            if (already == null) {
                // The enabled state depends only on minutes, so the !sending check in onClick is
                // what stops a second tap from launching a second request.
                DrPrimaryButton(
                    text = stringResource(R.string.driver_late_send_delay),
                    loading = sending,
                    enabled = minutes != null,
                    modifier = Modifier.testTag("driver-late-send"),
                    onClick = {
                        val m = minutes
                        if (m != null && !sending) {
                            sending = true
                            error = null
                            scope.launch {
                                try {
                                    // sent and onSent are reached only if onSend returns normally.
                                    // A thrown error skips both, so the sheet stays in the input
                                    // phase.
                                    onSend(m)
                                    sent = m
                                    onSent(m)
                                } catch (e: CancellationException) {
                                    // La cancellazione va propagata, non mostrata come errore.
                                    throw e
                                } catch (e: Exception) {
                                    // lateErrorText matches the message of a
                                    // DriverApiException.Server against known backend codes and
                                    // sentences. Any other exception, or a server message it does
                                    // not recognise, falls through to userMessage. The error text
                                    // is set before onRefused runs.
                                    error = lateErrorText(e, msgRange, msgOnLocation, msgClosed, userMessage)
                                    if (isLateRefusal(e)) onRefused()
                                } finally {
                                    // Runs on success, failure and cancellation alike, so the
                                    // button never stays in its loading state.
                                    sending = false
                                }
                            }
                        }
                    },
                )
            } else {
                // Dopo l'invio: avviso all'ospite su WhatsApp, solo se c'è un numero.
                val guestTel = service.guestPhone.orEmpty().filter(Char::isDigit)
                // guestTel keeps only digits; for example, "+39 333 123" becomes "39333123". If no
                // digit is left, no WhatsApp button is shown.
                if (guestTel.isNotEmpty()) {
                    val whatsapp = stringResource(R.string.driver_late_whatsapp)
                    // The tap opens a wa.me link whose text parameter is the URI-encoded
                    // runningLateMessage. FLAG_ACTIVITY_NEW_TASK is added to the intent. Any
                    // exception from startActivity, such as no app able to open the link, is
                    // dropped, and the tap then does nothing.
                    DrPrimaryButton(
                        text = whatsapp,
                        modifier = Modifier.testTag("driver-late-whatsapp"),
                        onClick = {
                            val body = runningLateMessage(service.guestLocale, driverName, already, service.slotTime)
                            val uri = Uri.parse("https://wa.me/$guestTel?text=${Uri.encode(body)}")
                            val app = Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            runCatching { context.startActivity(app) }
                        },
                    )
                }
            }
        },
    )
}

/** Vero se il server ha rifiutato il ritardo (409 o 403). */
fun isLateRefusal(error: Throwable): Boolean {
    // Any throwable that is not a DriverApiException.Server yields a null code and therefore
    // false.
    val code = (error as? DriverApiException.Server)?.responseCode
    // For example, a Server error with code 403 returns true, while one with code 500 returns
    // false and only shows the error text.
    return code == 409 || code == 403
}

/**
 * Traduce i messaggi noti del backend nei testi della UI; per tutto il resto usa
 * [userMessage].
 */
fun lateErrorText(
    error: Throwable,
    rangeText: String,
    onSiteText: String,
    closedText: String,
    userMessage: (Throwable) -> String,
): String =
    when ((error as? DriverApiException.Server)?.message) {
        "already_on_location" -> onSiteText
        "ride_closed" -> closedText
        "Sei già sul posto: il ritardo non serve più." -> onSiteText
        "Questa corsa non è più attiva." -> closedText
        "Da 5 a 120 minuti.", "invalid_minutes" -> rangeText
        else -> userMessage(error)
    }
