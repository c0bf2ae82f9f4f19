package it.selvitro.core.design

import androidx.compose.ui.graphics.Color

/** Palette del marchio: navy e azzurro su fondo chiaro, testi con contrasto leggibile. */
object BkColor {
    val ink = Color(0xFF0B1B3A)
    val azure = Color(0xFF1F55E0)
    val screen = Color(0xFFF4F6F9)
    val card = Color(0xFFFFFFFF)
    val card2 = Color(0xFFEDF1F6)
    val line = Color(0x1F0B1B3A)
    val muted = Color(0xFF56647A)
    val faint = Color(0xFF6B778C)
    val ok = Color(0xFF127A45)
    val amber = Color(0xFF8F5400)
    val danger = Color(0xFFC0272F)
}

/** Tono di una pillola: colore del testo, fondo tenue dello stesso colore. */
enum class BkChipTone { Neutral, Azure, Amber, Ok, Muted, Danger }
