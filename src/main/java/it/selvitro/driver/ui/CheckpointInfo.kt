package it.selvitro.driver.ui

import it.selvitro.driver.logic.CheckpointLogic

/** La fase di un checkpoint, la sua scadenza e se e' in ritardo. */
internal data class CheckpointInfo(
    val phase: CheckpointLogic.Phase,
    val due: String,
    val overdue: Boolean,
)
