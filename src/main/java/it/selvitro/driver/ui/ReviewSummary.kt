/*
 * Data class pairing a Double average with an Int count; equality compares both fields.
 */
package it.selvitro.driver.ui

data class ReviewSummary(
    val average: Double,
    val count: Int,
)
