/*
 * Private helper that only forwards to hide() on the given DrSheetState.
 */
package it.selvitro.driver.ui

import it.selvitro.driver.ui.cruscotto.DrSheetState

private fun hideSheet(sheetState: DrSheetState) {
    sheetState.hide()
}
