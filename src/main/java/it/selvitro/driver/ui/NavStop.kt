package it.selvitro.driver.ui

/**
 * The stop a NavPlan targets; Now and AfterWhatsApp each carry one.
 */
internal enum class NavStop { PICKUP, DROPOFF }
