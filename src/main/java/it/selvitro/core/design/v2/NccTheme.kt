/*
 * Sets up the Material3 theme from the BkColor palette and provides the size tokens the Ncc
 * components read. NccTheme picks an NccLayout from the screen width and provides it through
 * LocalNccLayout. NccFont and NccSize multiply their base values by that layout's scale, while the
 * radii stay fixed.
 */
package it.selvitro.core.design.v2

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor

/** Formato dello schermo: sul tablet testi e pulsanti crescono di scale. */
enum class NccLayout(val scale: Float) { Phone(1f), Tablet(1.15f) }

/** Phone quando nessun NccTheme è sopra. */
val LocalNccLayout = staticCompositionLocalOf { NccLayout.Phone }

/** Tema Material3 con la palette BkColor; sceglie il layout dalla larghezza dello schermo. */
@Composable
fun NccTheme(content: @Composable () -> Unit) {
    // The split is at 600dp: a 599dp-wide screen is Phone, and 600dp or more is Tablet.
    val layout = if (LocalConfiguration.current.screenWidthDp >= 600) NccLayout.Tablet else NccLayout.Phone
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = BkColor.ink,
            onPrimary = Color.White,
            secondary = BkColor.azure,
            background = BkColor.screen,
            onBackground = BkColor.ink,
            surface = BkColor.card,
            onSurface = BkColor.ink,
            surfaceVariant = BkColor.card2,
            onSurfaceVariant = BkColor.muted,
            outline = BkColor.line,
            error = BkColor.danger,
        ),
    ) {
        // Only content inside this provider sees the chosen layout; anything outside falls back to
        // Phone.
        CompositionLocalProvider(LocalNccLayout provides layout, content = content)
    }
}

object NccRadius {
    val card = 18.dp
    val chip = 100.dp // sempre a pillola
    val tile = 12.dp
}

object NccSize {
    /**
     * 40dp is the base size, so a tablet gets 46dp (40 × 1.15).
     */
    fun squareButton(layout: NccLayout): Dp = (40 * layout.scale).dp
}

/** Stili di testo: dimensione base (sp) e peso. */
enum class NccTextStyle(val sp: Float, val weight: FontWeight) {
    CardTitle(17f, FontWeight.Bold),
    Meta(13f, FontWeight.Medium),
    Pill(13f, FontWeight.SemiBold),
}

object NccFont {
    /**
     * The base sp is multiplied by the layout scale; for example, CardTitle on a tablet is 17 ×
     * 1.15 = 19.55sp.
     */
    fun size(style: NccTextStyle, layout: NccLayout): TextUnit = (style.sp * layout.scale).sp

    /**
     * The colour defaults to ink. Pass Color.Unspecified to let the surrounding content colour
     * apply.
     */
    fun of(style: NccTextStyle, layout: NccLayout, color: Color = BkColor.ink): TextStyle =
        TextStyle(color = color, fontSize = size(style, layout), fontWeight = style.weight)
}
