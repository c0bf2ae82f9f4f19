package it.selvitro.driver.ui.cruscotto

/** Stato di un passo nella timeline: tre soli stati. */
private enum class StepState { Done, Next, Future }
