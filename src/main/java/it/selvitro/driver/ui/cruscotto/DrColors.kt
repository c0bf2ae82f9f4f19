/*
 * Defines the dashboard palette as one immutable set of named colors, with a night instance and a
 * day instance. DrTheme picks one of the two and provides it through LocalDr, so composables read
 * their colors from there.
 */
package it.selvitro.driver.ui.cruscotto

import androidx.compose.ui.graphics.Color

data class DrColors(
    val bg: Color,
    val surface: Color,
    val surface2: Color,
    val hairline: Color,
    val ink: Color,
    val muted: Color,
    val faint: Color,
    val primary: Color,
    val onPrimary: Color,
    val azure: Color,
    val ok: Color,
    val amber: Color,
    val danger: Color,
    val ringTrack: Color,
    val isNight: Boolean,
) {
    companion object {
        val Night = DrColors(
            bg = Color(0xFF070B14), surface = Color(0xFF0E1524), surface2 = Color(0xFF162036),
            hairline = Color(0x17FFFFFF), ink = Color(0xFFF3F5FA), muted = Color(0xFFA3ADC2),
            faint = Color(0xFF8794AB), primary = Color(0xFF2563EB), onPrimary = Color.White,
            azure = Color(0xFF3D86FF), ok = Color(0xFF34C77B), amber = Color(0xFFF2A33A),
            danger = Color(0xFFFF5A5F), ringTrack = Color(0x1AFFFFFF), isNight = true,
        )

        /**
         * In the day set, primary has the same value as ink, so primary fills match the text
         * color. isNight lets callers branch on the mode without comparing colors.
         */
        val Day = DrColors(
            bg = Color(0xFFF4F6F9), surface = Color(0xFFFFFFFF), surface2 = Color(0xFFF0F3F7),
            hairline = Color(0x170B1B3A), ink = Color(0xFF0B1B3A), muted = Color(0xFF56647A),
            faint = Color(0xFF616D82), primary = Color(0xFF0B1B3A), onPrimary = Color.White,
            azure = Color(0xFF1F55E0), ok = Color(0xFF127A45), amber = Color(0xFF8F5400),
            danger = Color(0xFFC0272F), ringTrack = Color(0x140B1B3A), isNight = false,
        )
    }
}
