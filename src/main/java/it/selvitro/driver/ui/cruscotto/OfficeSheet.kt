/*
 * Shows a bottom sheet for reaching the office by phone dialer or WhatsApp, with the current
 * ride's reference when a card is given. Both buttons build an Intent and pass it to openSafely,
 * so a device with no matching app leaves the sheet open without crashing.
 */
package it.selvitro.driver.ui.cruscotto

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.outlined.HeadsetMic
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

import it.selvitro.core.model.ServiceCard
import it.selvitro.driver.R
import it.selvitro.driver.logic.OfficeContact

/**
 * "Contatta l'ufficio": sheet con due vie di contatto:
 *  - tel: → [Intent(ACTION_DIAL)] col numero dell'ufficio;
 *  - WhatsApp → [OfficeContact.whatsAppUri].
 *
 * Se c'è una corsa, il suo riferimento viene mostrato tramite [OfficeContact.rideRef].
 */
@Composable
fun OfficeSheet(
    card: ServiceCard?,
    driverName: String,
    onClose: () -> Unit,
) {
    val colors = LocalDr.current
    // Read here because the click lambdas are not composable and cannot read LocalContext
    // themselves, so they use this captured context to start activities.
    val context = androidx.compose.ui.platform.LocalContext.current
    // onClose serves as the cancel action, so closing the sheet is left to the caller.
    DrSheet(
        title = stringResource(R.string.driver_office_title),
        cancel = stringResource(R.string.driver_close),
        onCancel = onClose,
        subtitle = "+39 000 000 0000",
        icon = Icons.Outlined.HeadsetMic,
        content = {
            if (card != null) {
                // Only shown when a card exists, but the WhatsApp button below still passes card
                // to whatsAppUri, which must therefore accept null.
                Text(
                    text = stringResource(R.string.driver_office_ride, OfficeContact.rideRef(card)),
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("office-ride-ref"),
                    style = TextStyle(color = colors.muted, fontSize = 13.sp, textAlign = TextAlign.Center),
                )
            }
        },
        primary = {
            DrPrimaryButton(
                text = stringResource(R.string.driver_office_call),
                onClick = {
                    context.openSafely(
                        Intent(Intent.ACTION_DIAL, Uri.parse("tel:+390000000000")),
                    )
                },
                modifier = Modifier.testTag("office-call"),
            )
            DrOutlineButton(
                text = stringResource(R.string.driver_office_whatsapp),
                icon = Icons.AutoMirrored.Outlined.Chat,
                tint = colors.ok,
                modifier = Modifier.testTag("office-whatsapp"),
                onClick = {
                    context.openSafely(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(OfficeContact.whatsAppUri(driverName, card)),
                        ),
                    )
                },
            )
        },
    )
}

/** Avvia l'intent senza andare in crash se nessuna app può gestirlo. */
fun Context.openSafely(intent: Intent) {
    // Only ActivityNotFoundException is caught; any other exception from startActivity still
    // propagates to the caller.
    try {
        // For the call button this is ACTION_DIAL, which opens the dialer with the number filled
        // in and needs no CALL_PHONE permission because the driver still has to press call.
        startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        // Nessuna app disponibile: si ignora senza crash.
    }
}
