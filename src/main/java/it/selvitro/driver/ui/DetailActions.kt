package it.selvitro.driver.ui

import it.selvitro.driver.logic.CheckpointLogic

/**
 * Le azioni della schermata di dettaglio.
 *
 * Ogni callback ha come default una lambda che non fa niente; [onLiveMap] di
 * default e' `null`.
 */
class DetailActions(
    val onBack: () -> Unit = {},
    val onOffice: () -> Unit = {},
    val onStep: (Int) -> Unit = {},
    val onPrimary: (CheckpointLogic.Phase) -> Unit = {},
    val onNavigate: (NavStop) -> Unit = {},
    val onLate: () -> Unit = {},
    val onCollect: () -> Unit = {},
    val onNoShow: () -> Unit = {},
    val onLiveMap: (() -> Unit)? = null,
)
