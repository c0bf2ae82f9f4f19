package it.selvitro.driver.ui.cruscotto

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Contenuto del foglio aperto; null quando il foglio è chiuso. */
class DrSheetState {
    /**
     * Backed by Compose state, so readers recompose on show or hide; only those two methods can
     * change it.
     */
    var content: (@Composable () -> Unit)? by mutableStateOf(null)
        private set

    fun show(c: @Composable () -> Unit) { content = c }
    fun hide() { content = null }
}
