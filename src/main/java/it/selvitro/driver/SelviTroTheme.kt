/*
 * Builds the Material3 colour scheme from the Dr palette and wraps the content in DrTheme, both
 * following the system dark setting.
 */
package it.selvitro.driver

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import it.selvitro.driver.ui.cruscotto.DrColors
import it.selvitro.driver.ui.cruscotto.DrTheme

/** Tema dell'app: Material3 con la palette Dr, giorno o notte secondo il sistema. */
@Composable
fun SelviTroTheme(content: @Composable () -> Unit) {
    val dark = isSystemInDarkTheme()
    val dr = if (dark) DrColors.Night else DrColors.Day
    // This starts from Material's default dark or light scheme, so every colour role not
    // overridden here keeps that default.
    val scheme = (if (dark) darkColorScheme() else lightColorScheme()).copy(
        primary = dr.primary, onPrimary = dr.onPrimary,
        background = dr.bg, onBackground = dr.ink,
        surface = dr.surface, onSurface = dr.ink, surfaceVariant = dr.surface2, onSurfaceVariant = dr.muted,
        outline = dr.hairline, error = dr.danger,
    )
    // DrTheme gets the same dark flag, so the Dr colours and the Material colours always match the
    // same mode.
    MaterialTheme(colorScheme = scheme) { DrTheme(dark = dark, content = content) }
}
