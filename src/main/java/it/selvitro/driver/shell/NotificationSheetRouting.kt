package it.selvitro.driver.shell

import it.selvitro.driver.logic.DriverAlarm

// Quale sheet pre-aprire partendo da una corsa pendente, se c'è.
data class NotificationSheetRouting(val sheet: RideSheet?) {
    companion object {
        /**
         * Copies the pending ride's sheet as is; null opens no sheet.
         */
        fun route(p: DriverAlarm.PendingRide): NotificationSheetRouting = NotificationSheetRouting(p.sheet)
    }
}
