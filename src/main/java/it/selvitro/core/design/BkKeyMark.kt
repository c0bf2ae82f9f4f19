package it.selvitro.core.design

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp

/**
 * Il marchio: una chiave stilizzata (anello a sinistra, stelo con due denti).
 * [animated] resta per la firma del chiamante (DriverBrand passa false): il disegno è fermo.
 */
@Composable
fun BkKeyMark(width: Dp, height: Dp, color: Color, animated: Boolean) {
    Canvas(Modifier.size(width, height)) {
        val h = size.height
        val stroke = h * 0.18f
        val r = (h - stroke) / 2f
        drawCircle(color, radius = r, center = Offset(h / 2f, h / 2f), style = Stroke(stroke))
        // Stelo dall'anello al bordo destro, poi i due denti verso il basso.
        val start = h - stroke / 2f
        val top = h / 2f - stroke / 2f
        drawRect(color, Offset(start, top), Size(size.width - start, stroke))
        val toothH = h * 0.92f - top
        drawRect(color, Offset(size.width - stroke, top), Size(stroke, toothH))
        drawRect(color, Offset(size.width - stroke * 2.6f, top), Size(stroke, toothH * 0.7f))
    }
}
