package it.selvitro.driver.data

/** Whether a driver session is active. */
enum class AuthState { LoggedOut, LoggedIn }
