package it.selvitro.driver.push

/**
 * Dimensioni logiche (dp, non px) dell'anello dell'allarme. Funzioni pure e quindi testabili:
 * niente Activity, niente `Display`.
 */
object AlarmLayout {

    /**
     * Height kept for the rest of the content: 400dp gives a 110dp ring, 300dp clamps to 96, 600dp
     * to 170.
     */
    private const val CONTENT_DP = 290
    const val RING_MIN_DP = 96
    const val RING_MAX_DP = 170

    /**
     * L'anello prende l'altezza lasciata libera dal resto del contenuto, limitata tra
     * [RING_MIN_DP] e [RING_MAX_DP].
     */
    fun ringDp(availableHeightDp: Int): Int = (availableHeightDp - CONTENT_DP).coerceIn(RING_MIN_DP, RING_MAX_DP)

    /**
     * Dimensione dell'ora: più piccola sugli schermi sotto i 480dp di altezza.
     */
    fun timeSp(availableHeightDp: Int): Int {
        if (availableHeightDp < 480) return 48
        return 72
    }
}
