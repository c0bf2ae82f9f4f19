/*
 * Draws the driver brand block, centred: a static key mark above two text lines, "BLUE KEYS" and
 * the product name. One flag switches between a large hero size and a compact size. Every size,
 * gap and letter spacing comes from the mark width or the cap value, so the whole block scales as
 * one.
 */
package it.selvitro.driver.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkKeyMark

/** Marchio autista: logo + "BLUE KEYS · DRIVER". */
const val DRIVER_BRAND_PRODUCT = "DRIVER"

@Composable
fun DriverBrand(hero: Boolean = false, modifier: Modifier = Modifier) {
    val markW = if (hero) 120.dp else 30.dp
    // Compact: 30dp / 3 = 10, which is under the 12 limit, so cap is 10. Hero fixes cap at 26.
    val cap = if (hero) 26f else (markW.value / 3f).coerceAtMost(12f)
    // Hero gap is 120dp × 0.14 = 16.8dp.
    val gap = if (hero) markW * 0.14f else 3.dp
    // Merged semantics make a screen reader announce the single label "SelviTro DRIVER" instead of
    // the mark and the two texts separately.
    Column(
        modifier = modifier.semantics(mergeDescendants = true) { contentDescription = "SelviTro $DRIVER_BRAND_PRODUCT" },
        verticalArrangement = Arrangement.spacedBy(gap),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The mark's height is 0.45 of its width: 54dp in hero, 13.5dp in compact.
        BkKeyMark(width = markW, height = markW * 0.45f, color = BkColor.ink, animated = false)
        Column(
            verticalArrangement = Arrangement.spacedBy(if (hero) (cap * 0.1f).dp else 1.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "BLUE KEYS",
                maxLines = 1,
                style = TextStyle(
                    color = BkColor.ink,
                    fontSize = cap.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = (cap * 0.12f).sp,
                ),
            )
            // The product line is smaller than the first line. Hero: 26 × 0.5 = 13sp. Compact: 10
            // × 0.79 = 7.9sp, with wider relative letter spacing.
            Text(
                DRIVER_BRAND_PRODUCT,
                maxLines = 1,
                style = TextStyle(
                    color = BkColor.azure,
                    fontSize = (cap * if (hero) 0.5f else 0.79f).sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = (cap * if (hero) 0.18f else 0.3f).sp,
                ),
            )
        }
    }
}
