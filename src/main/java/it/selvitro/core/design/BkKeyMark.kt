package it.selvitro.core.design

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp

/**
 * Il marchio: una chiave stilizzata (anello a sinistra, stelo con due denti).
 * animated = true allunga lo stelo all'ingresso.
 */
@Composable
fun BkKeyMark(width: Dp, height: Dp, color: Color, animated: Boolean) {
    val progress = remember { Animatable(if (animated) 0f else 1f) }
    if (animated) LaunchedEffect(Unit) { progress.animateTo(1f, tween(600)) }
    Canvas(Modifier.size(width, height)) {
        val h = size.height
        val stroke = h * 0.18f
        val r = (h - stroke) / 2f
        drawCircle(color, radius = r, center = Offset(h / 2f, h / 2f), style = Stroke(stroke))
        // Stelo dall'anello al bordo destro, poi i due denti verso il basso.
        val start = h - stroke / 2f
        val end = start + (size.width - start) * progress.value
        val top = h / 2f - stroke / 2f
        drawRect(color, Offset(start, top), Size(end - start, stroke))
        val toothH = h * 0.92f - top
        if (progress.value == 1f) {
            drawRect(color, Offset(size.width - stroke, top), Size(stroke, toothH))
            drawRect(color, Offset(size.width - stroke * 2.6f, top), Size(stroke, toothH * 0.7f))
        }
    }
}
