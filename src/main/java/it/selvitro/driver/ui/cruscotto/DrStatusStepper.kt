package it.selvitro.driver.ui.cruscotto

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.model.RideLivePills
import it.selvitro.core.model.ServiceCard
import it.selvitro.driver.logic.CheckpointLogic

/**
 * Ricava l'orario di completamento (ora di Roma) di ogni step FATTO.
 * Prova prima [ServiceCard.checkpointDone]; se manca o non ha orario usa
 * lo step completato corrispondente in `live.steps` (campo `doneAt`).
 */
fun stepperDoneTimes(s: ServiceCard): Map<Int, String> = buildMap {
    // The map key is the position in Phase.entries, the same index the stepper uses for times[i].
    CheckpointLogic.Phase.entries.forEachIndexed { i, phase ->
        val at = s.checkpointDone?.firstOrNull { it.phase == phase.wire }?.at
            ?: s.live?.steps?.firstOrNull { it.phase == phase.wire && it.done }?.doneAt
        // Steps with no time that romeTime can turn into a string get no key, so no time is shown
        // under them.
        RideLivePills.romeTime(at)?.let { put(i, it) }
    }
}

/**
 * Stepper orizzontale con un pallino per fase:
 *  - step FATTO  = cerchio outline verde con ✓, etichetta verde con ✓ e orario;
 *  - step PROSSIMO = cerchio outline ink con dot azzurro pieno al centro,
 *    etichetta azzurra in semibold;
 *  - step FUTURI = cerchio outline faint più piccolo, etichetta in muted.
 *  Pallini e label usano la stessa `weight(1f)` per cella, così restano
 *  allineati. Le linee di raccordo sono disegnate in un `Canvas` nello stesso
 *  riquadro, interrotte di ±11dp attorno a ciascun pallino. [compact] riduce
 *  la dimensione del testo.
 */
@Composable
fun DrStatusStepper(
    currentIndex: Int,
    times: Map<Int, String>,
    compact: Boolean = false,
) {
    val c = LocalDr.current
    val phases = CheckpointLogic.Phase.entries
    // Cerchio 22dp (outline 1.5dp colore stato), check 12dp;
    // gap 8dp → etichetta → orario (solo step fatti).
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        // Fascia pallini: linee nel Canvas, pallini sovrapposti nella Row.
        Box(Modifier.fillMaxWidth().height(22.dp)) {
            androidx.compose.foundation.Canvas(Modifier.fillMaxSize()) {
                val slot = size.width / phases.size
                // There are phases.size - 1 connecting segments. With a single phase the loop does
                // not run.
                for (i in 0 until phases.size - 1) {
                    // A segment takes the colour of its left step, so the segment leading into the
                    // next step is already azure.
                    val done = stepStateOf(currentIndex, i) == StepState.Done
                    val col = if (done) c.azure.copy(alpha = 0.80f) else c.faint.copy(alpha = 0.60f)
                    // Each cell centre is at (i + 0.5) * slot, and 11dp is half of the 22dp
                    // circle. At width 400px, 4 phases and density 1, the first segment runs from
                    // 61 to 139.
                    val x1 = (i + 0.5f) * slot + 11.dp.toPx()
                    val x2 = (i + 1.5f) * slot - 11.dp.toPx()
                    drawLine(col, Offset(x1, size.height / 2f), Offset(x2, size.height / 2f), 1.5.dp.toPx())
                }
            }
            // The equal weight(1f) cells have width slot, so the circles sit on the same centres
            // the Canvas uses.
            Row(modifier = Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
                phases.indices.forEach { i ->
                    Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.Center) {
                        when (stepStateOf(currentIndex, i)) {
                            StepState.Done -> Box(
                                modifier = Modifier.size(22.dp).border(1.5.dp, c.ok, CircleShape),
                                contentAlignment = Alignment.Center,
                            ) {
                                Icon(
                                    Icons.Filled.Check,
                                    contentDescription = null,
                                    tint = c.ok,
                                    modifier = Modifier.size(12.dp),
                                )
                            }
                            StepState.Next -> Box(
                                modifier = Modifier.size(22.dp).border(1.5.dp, c.ink.copy(alpha = 0.9f), CircleShape),
                                contentAlignment = Alignment.Center,
                            ) {
                                Box(Modifier.size(12.dp).background(c.azure, CircleShape))
                            }
                            // The 18dp future circle is smaller than the 11dp gap assumes, so a
                            // little space is left around it.
                            StepState.Future -> Box(
                                modifier = Modifier.size(18.dp).border(1.5.dp, c.faint, CircleShape),
                            )
                        }
                    }
                }
            }
        }

        // Label ancorate al top di ciascuna cella.
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            phases.forEachIndexed { i, phase ->
                val st = stepStateOf(currentIndex, i)
                val labelSize = if (compact) 11.sp else 12.5.sp
                val color = when (st) {
                    StepState.Done -> c.ok
                    StepState.Next -> c.azure
                    StepState.Future -> c.muted
                }
                // Segno di completamento esplicito sugli step fatti.
                val raw = drPhaseLabel(phase)
                val label = if (st == StepState.Done) "$raw ✓" else raw
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top,
                ) {
                    Text(
                        label,
                        maxLines = 1,
                        style = TextStyle(
                            fontSize = labelSize,
                            fontWeight = if (st == StepState.Next) FontWeight.SemiBold else FontWeight.Normal,
                            color = color,
                            textAlign = TextAlign.Center,
                        ),
                    )
                    if (st == StepState.Done) {
                        val t = times[i]
                        if (t != null) {
                            // tnum gives tabular figures, so times keep the same width.
                            Text(
                                t,
                                maxLines = 1,
                                style = TextStyle(fontSize = labelSize, color = c.ok, fontFeatureSettings = "tnum"),
                            )
                        }
                    }
                }
            }
        }
    }
}

private fun stepStateOf(currentIndex: Int, i: Int): StepState = when {
    // Steps up to and including currentIndex count as done, so currentIndex is the last completed
    // step and -1 means none. With currentIndex = 1: steps 0 and 1 are done, 2 is next, and the
    // rest are future. Once currentIndex reaches the last index, every step is done and none is
    // next.
    i <= currentIndex -> StepState.Done
    i == currentIndex + 1 -> StepState.Next
    else -> StepState.Future
}
