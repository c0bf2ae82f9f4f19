/*
 * Keeps two composable lambdas in one object so the same instances are reused: a rounded
 * placeholder block and a preview that renders RideDetailBody with mock data, passing that block
 * in as its placeholder.
 */
package it.selvitro.driver.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import it.selvitro.driver.ui.cruscotto.LocalDr
import java.time.Instant

/** Lambda cacheate: il segnaposto della scheda corsa e l'anteprima @Preview con dati mock. */
object ComposableSingletonsRideDetailScreenKt {

    /**
     * Fills the full width at the caller's height; clip comes before background so the surface2
     * colour stays inside the 16 dp rounded corners.
     */
    internal val placeholderBox: @Composable (Dp) -> Unit = { height ->
        Box(
            Modifier
                .fillMaxWidth()
                .height(height)
                .clip(RoundedCornerShape(16.dp))
                .background(LocalDr.current.surface2),
        )
    }

    /**
     * Fixed now and today values keep the preview stable; isPlaceholder false with an Ok feedback
     * shows the loaded state, and onStep does nothing.
     */
    internal val rideDetailPreview: @Composable () -> Unit = {
        RideDetailBody(
            ride = previewRide,
            now = Instant.parse("2026-10-09T16:18:00Z"),
            today = "2026-10-09",
            isPlaceholder = false,
            versionConflict = false,
            feedback = StepFeedback.Ok("Stato aggiornato."),
            actions = DetailActions(onStep = { /* preview */ }),
            placeholder = placeholderBox,
        )
    }
}
