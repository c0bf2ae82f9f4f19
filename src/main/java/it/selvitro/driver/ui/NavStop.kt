/*
 * Which trip stop a navigation handoff targets: pickup or drop-off.
 */
package it.selvitro.driver.ui

enum class NavStop { PICKUP, DROPOFF }
