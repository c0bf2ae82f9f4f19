/*
 * Declares five tone values with no data or behaviour attached.
 */
package it.selvitro.driver.ui.cruscotto

enum class DrTone { Neutral, Amber, Azure, Ok, Danger }
