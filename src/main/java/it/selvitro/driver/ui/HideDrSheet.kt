package it.selvitro.driver.ui

import it.selvitro.driver.ui.cruscotto.DrSheetState

/** Bound reference to [DrSheetState.hide], used as a sheet's dismiss callback. */
private fun hideDrSheet(
    sheet: DrSheetState,
): () -> Unit = sheet::hide
