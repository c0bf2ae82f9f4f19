/*
 * Shows one bottom sheet at a time above a screen's content, with a tap-to-dismiss scrim, slide
 * and fade animations and back-button handling. DrSheetState holds the composable block for the
 * current sheet, DrSheetHost provides that state through LocalDrSheets and draws the block, and
 * DrSheet is a styled sheet body for callers to pass to show(). A caller reads LocalDrSheets
 * inside the host, calls show() with a DrSheet, and the scrim, the back button or the caller's
 * cancel handler ends it with hide().
 */
package it.selvitro.driver.ui.cruscotto

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Raccoglitore fogli a soletta. Un solo foglio alla volta. */
@Stable
class DrSheetState {
    /**
     * Null means no sheet is open. The setter is private, so show() and hide() are the only ways
     * to change it.
     */
    var content by mutableStateOf<(@Composable () -> Unit)?>(null)
        private set

    /**
     * Replaces any sheet already shown instead of stacking it, which keeps the one-sheet-at-a-time
     * rule.
     */
    fun show(block: @Composable () -> Unit) { content = block }
    fun hide() { content = null }
}

/**
 * The default is a state that no host reads, so show() called outside a DrSheetHost displays
 * nothing.
 */
val LocalDrSheets = staticCompositionLocalOf { DrSheetState() }

/** Ospita contenuto + fogli a soletta con scrim e animazione. */
@Composable
fun DrSheetHost(state: DrSheetState, content: @Composable () -> Unit) {
    // Remembered so the scrim keeps the same source across recompositions; with indication = null,
    // tapping the scrim shows no ripple.
    val interaction = remember { MutableInteractionSource() }
    CompositionLocalProvider(LocalDrSheets provides state) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Drawn first, so the scrim and the sheet, declared later in the Box, are drawn on top
            // of it.
            content()

            // Read once, so the scrim, the sheet and BackHandler all agree on the same open or
            // closed value in a given composition.
            val sheet = state.content
            AnimatedVisibility(
                visible = sheet != null,
                enter = fadeIn(),
                exit = fadeOut(),
            ) {
                // The full-screen scrim closes the sheet on any tap outside it.
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(Color(0x99000000))
                        .clickable(interactionSource = interaction, indication = null) { state.hide() },
                )
            }
            // The lambda returns the full height, so the sheet starts exactly one height below its
            // resting place; a 400px sheet starts 400px lower and slides up into view.
            AnimatedVisibility(
                visible = sheet != null,
                modifier = Modifier.align(Alignment.BottomCenter),
                enter = slideInVertically { it },
                exit = slideOutVertically { it },
            ) {
                // Runs the block stored by show() inside the animated, bottom-aligned region.
                sheet?.invoke()
            }

            // Indietro di sistema chiude il foglio.
            BackHandler(enabled = sheet != null) { state.hide() }
        }
    }
}

/**
 * Foglio a soletta Dr-style: maniglia, icona opzionale, titolo e sottotitolo,
 * contenuto, CTA e pulsante di annullamento in basso.
 */
@Composable
fun DrSheet(
    title: String,
    cancel: String,
    onCancel: () -> Unit,
    subtitle: String? = null,
    icon: ImageVector? = null,
    content: @Composable ColumnScope.() -> Unit,
    primary: @Composable ColumnScope.() -> Unit,
) {
    // Theme colours come from LocalDr, so this must be composed where that local is provided.
    val dr = LocalDr.current
    val interaction = remember { MutableInteractionSource() }
    // The inset paddings come after background, so the surface extends under the navigation bar
    // and keyboard. The empty clickable keeps taps on the sheet from reaching the scrim behind it,
    // which would call hide().
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                dr.surface,
                RoundedCornerShape(
                    topStart = 28.dp,
                    topEnd = 28.dp,
                ),
            )
            .navigationBarsPadding()
            .imePadding()
            .padding(horizontal = 20.dp)
            .padding(top = 10.dp, bottom = 12.dp)
            .clickable(interactionSource = interaction, indication = null, onClick = {}), // assorbe i click
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // maniglia
        Box(
            Modifier
                .align(Alignment.CenterHorizontally)
                .size(width = 36.dp, height = 5.dp)
                .background(dr.faint, RoundedCornerShape(3.dp)),
        )

        // Besides adding the badge, the icon also switches the header below to centred alignment.
        if (icon != null) {
            Box(
                Modifier
                    .align(Alignment.CenterHorizontally)
                    .size(52.dp)
                    .background(dr.azure.copy(alpha = 0.12f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The null content description marks the icon as decorative; the title carries the
                // meaning.
                Icon(icon, null, Modifier.size(26.dp), tint = dr.azure)
            }
        }

        // Centred when an icon is shown and start-aligned otherwise.
        Column(
            Modifier.fillMaxWidth(),
            horizontalAlignment = if (icon != null) Alignment.CenterHorizontally else Alignment.Start,
        ) {
            Text(
                title,
                style = TextStyle(
                    color = dr.ink,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
            if (subtitle != null) {
                Text(
                    subtitle,
                    style = TextStyle(color = dr.muted, fontSize = 15.sp),
                )
            }
        }

        // The caller's body comes before the primary action, and the cancel button stays last,
        // each 16dp apart.
        content()

        primary()

        // Calls only onCancel and does not close the sheet itself, so the caller must call hide().
        // The test tag lets UI tests find the button.
        TextButton(onClick = onCancel, modifier = Modifier.fillMaxWidth().testTag("sheet-cancel")) {
            Text(
                cancel,
                style = TextStyle(color = dr.muted, fontSize = 16.sp),
            )
        }
    }
}
