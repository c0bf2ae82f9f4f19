/*
 * Wraps a sheet's hide call in a no-argument callback.
 */
package it.selvitro.driver.ui.cruscotto

/**
 * The lambda captures this sheet, so every invocation hides it.
 */
private fun confirmHideAction(sheet: DrSheetState): () -> Unit = { sheet.hide() }
