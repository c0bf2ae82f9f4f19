package it.selvitro.driver.ui.cruscotto

/** Stato di un passo nella timeline: tre soli stati. */
internal enum class StepState { Done, Next, Future }
