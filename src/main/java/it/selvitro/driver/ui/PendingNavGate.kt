package it.selvitro.driver.ui

/**
 * Holds the [NavStop] the driver launched navigation for and hands it back only once the app has
 * come back to the foreground after leaving it.
 */
class PendingNavGate {
    private var pending: NavStop? = null
    private var leftApp = false

    /** A fresh navigation launch for this stop: arm the gate and forget any earlier departure. */
    fun arm(stop: NavStop) {
        pending = stop
        // Resetting here keeps a departure seen before this launch from releasing the new stop
        // early.
        leftApp = false
    }

    /** The app left the foreground; only counts while a stop is armed. */
    fun didLeaveApp() {
        // A departure with nothing armed is ignored.
        if (pending != null) leftApp = true
    }

    /**
     * The app is back in the foreground. Returns the armed stop and clears the gate, or null when
     * the app hasn't left since the gate was armed.
     */
    fun didReturn(): NavStop? {
        // Returning without a departure keeps the stop armed and yields null.
        if (!leftApp) return null
        val stop = pending
        pending = null
        leftApp = false
        return stop
    }
}
