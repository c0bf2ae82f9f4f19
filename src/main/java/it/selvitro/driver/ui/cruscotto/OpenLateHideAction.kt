package it.selvitro.driver.ui.cruscotto

/**
 * Nothing is hidden until the returned callback is invoked.
 */
private fun openLateHideAction(sheet: DrSheetState): () -> Unit = { sheet.hide() }
