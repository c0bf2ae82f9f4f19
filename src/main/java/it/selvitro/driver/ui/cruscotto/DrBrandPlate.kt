package it.selvitro.driver.ui.cruscotto

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import it.selvitro.driver.shell.DriverBrand

/**
 * Marchio al centro dell'header e dell'hero. In modalità notte lo si
 * accompagna con una lastra chiara dagli angoli arrotondati, più ampia per
 * l'hero. In tema chiaro niente lastra.
 */
@Composable
fun DrBrandPlate(size: DrBrandSize = DrBrandSize.Header) {
    val plated = LocalDr.current.isNight
    // In light theme the brand is drawn with no plate.
    if (!plated) {
        DriverBrand(size == DrBrandSize.Hero)
        return
    }
    val hero = size == DrBrandSize.Hero
    // Hero plate: 22dp corners, 28dp by 22dp padding; header: 10dp corners, 12dp by 5dp.
    Box(
        modifier = Modifier
            .background(
                color = Color(0xF0F4F6F9),
                shape = RoundedCornerShape(if (hero) 22.dp else 10.dp),
            )
            .padding(horizontal = if (hero) 28.dp else 12.dp, vertical = if (hero) 22.dp else 5.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Same hero flag, so the brand matches the plate size.
        DriverBrand(hero)
    }
}
