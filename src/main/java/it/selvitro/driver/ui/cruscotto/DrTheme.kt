/*
 * DrTheme picks the Night or Day palette, by default from the system dark setting, and provides it
 * through LocalDr. Reads outside any DrTheme get Day.
 */
package it.selvitro.driver.ui.cruscotto

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf

val LocalDr = staticCompositionLocalOf { DrColors.Day }

@Composable
fun DrTheme(dark: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    CompositionLocalProvider(
        LocalDr provides if (dark) DrColors.Night else DrColors.Day,
        content = content,
    )
}
