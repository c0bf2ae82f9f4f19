package it.selvitro.driver.ui.cruscotto

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.model.ServiceCard
import it.selvitro.driver.R
import it.selvitro.driver.logic.TodayPlan
import it.selvitro.driver.ui.DriverRideRow
import it.selvitro.driver.ui.DriverRideRowStyle
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Riga di una corsa nel giorno dell'agenda: la riga [DriverRideRowStyle.Cruscotto], tutta
 * toccabile, e sotto chi la svolge ("da …", "Svolta da …" a corsa chiusa). Con [timeOnly] falso
 * la riga tiene anche la data della corsa accanto all'ora.
 */
@Composable
fun DrDayRow(card: ServiceCard, timeOnly: Boolean, driverFirstName: String, onClick: () -> Unit) {
    Column {
        DriverRideRow(card, DriverRideRowStyle.Cruscotto, onClick = onClick)
        val date = card.date?.takeUnless { timeOnly }?.let { d ->
            runCatching { LocalDate.parse(d.take(10)).format(DateTimeFormatter.ofPattern("dd/MM")) }.getOrNull()
        }
        val by = driverFirstName.takeIf { it.isNotBlank() }?.let {
            stringResource(if (TodayPlan.isClosed(card)) R.string.driver_was_by else R.string.driver_by, it)
        }
        val line = listOfNotNull(date?.let { "$it ${card.slotTime.orEmpty()}".trim() }, by).joinToString(" · ")
        if (line.isNotEmpty()) {
            // Allineata al contenuto della riga: 16 + 58 (ora) + 14 + 1 (separatore) + 14.
            Text(
                line,
                Modifier.padding(start = 103.dp, end = 16.dp, bottom = 12.dp).testTag("driver-day-row-by"),
                style = TextStyle(color = LocalDr.current.faint, fontSize = 13.sp),
            )
        }
    }
}
