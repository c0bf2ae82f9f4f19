/*
 * Shared Compose building blocks in the Ncc style: a pill, a bordered card, a button and an empty
 * state. They take colours from BkColor, corner radii from NccRadius and text styles from NccFont.
 * Text sizes are scaled by the NccLayout read from LocalNccLayout, so text only grows on a tablet
 * under an NccTheme that provides one. Pill and button labels are limited to one line.
 */
package it.selvitro.core.design.v2

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor

/** Pillola con icona opzionale; i toni colorati hanno il fondo del loro colore al 10%. */
@Composable
fun NccPill(text: String, tone: BkChipTone, icon: ImageVector? = null, modifier: Modifier = Modifier) {
    // One colour per tone, used for the text and the icon; the background below is derived from it
    // as well.
    val fg = when (tone) {
        BkChipTone.Neutral -> BkColor.ink
        BkChipTone.Muted -> BkColor.muted
        BkChipTone.Azure -> BkColor.azure
        BkChipTone.Amber -> BkColor.amber
        BkChipTone.Ok -> BkColor.ok
        BkChipTone.Danger -> BkColor.danger
    }
    // Neutral and Muted sit on the flat card2 grey. Every other tone gets its own colour at 10%
    // alpha, so Danger, for example, puts a faint red fill under red text.
    val bg = if (tone == BkChipTone.Neutral || tone == BkChipTone.Muted) BkColor.card2 else fg.copy(alpha = 0.10f)
    // The 100dp chip radius is clamped by the shape to half the pill's height, which makes both
    // ends fully round.
    val shape = RoundedCornerShape(NccRadius.chip)
    val layout = LocalNccLayout.current
    Row(
        modifier = modifier.background(bg, shape).padding(horizontal = 10.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative (no content description) and is tinted like the text.
        if (icon != null) Icon(icon, contentDescription = null, modifier = Modifier.size(14.dp), tint = fg)
        Text(text, maxLines = 1, style = NccFont.of(NccTextStyle.Pill, layout, fg))
    }
}

/** Card bianca con bordo sottile. */
@Composable
fun NccCard(
    modifier: Modifier = Modifier,
    contentPadding: Dp = 16.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The same shape both clips the background and draws the border, so the white fill never shows
    // past the rounded edge.
    val shape = RoundedCornerShape(NccRadius.card)
    Column(
        modifier = modifier
            .clip(shape)
            .background(BkColor.card)
            .border(1.dp, BkColor.line, shape)
            .padding(contentPadding),
        content = content,
    )
}

enum class NccButtonStyle { Navy, Outline }

/** Pulsante pieno navy o a contorno. */
@Composable
fun NccButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: NccButtonStyle = NccButtonStyle.Navy,
    icon: ImageVector? = null,
) {
    val shape = RoundedCornerShape(NccRadius.tile)
    // This label is shared by both button variants. Color.Unspecified leaves the text colour to
    // each button's contentColor.
    val label: @Composable () -> Unit = {
        if (icon != null) Icon(icon, contentDescription = null, modifier = Modifier.padding(end = 6.dp).size(18.dp))
        Text(text, maxLines = 1, style = NccFont.of(NccTextStyle.Pill, LocalNccLayout.current, Color.Unspecified))
    }
    // Navy is a filled ink button with white content. Outline keeps the default container and only
    // sets a thin line border and ink content.
    when (style) {
        NccButtonStyle.Navy -> Button(
            onClick = onClick,
            modifier = modifier,
            shape = shape,
            colors = ButtonDefaults.buttonColors(containerColor = BkColor.ink, contentColor = Color.White),
        ) { label() }
        NccButtonStyle.Outline -> OutlinedButton(
            onClick = onClick,
            modifier = modifier,
            shape = shape,
            border = BorderStroke(1.dp, BkColor.line),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = BkColor.ink),
        ) { label() }
    }
}

/** Stato vuoto: icona tenue e testo centrato. */
@Composable
fun NccEmptyState(icon: ImageVector, text: String) {
    // There is no modifier parameter, so the caller positions this by wrapping it; the column only
    // centres the icon and text on each other.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(40.dp), tint = BkColor.faint)
        Text(
            text,
            textAlign = TextAlign.Center,
            style = NccFont.of(NccTextStyle.Meta, LocalNccLayout.current, BkColor.muted),
        )
    }
}
