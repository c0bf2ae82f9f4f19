package it.selvitro.driver.ui

/**
 * What tapping the advance action does: the status to emit, if any, and whether the
 * journey advances.
 */
data class StepTap(val newStatus: String?, val advancing: Boolean)
