package it.selvitro.driver.shell

// I tab dello shell del driver.
enum class DriverTab { Oggi, Agenda, Messaggi }
