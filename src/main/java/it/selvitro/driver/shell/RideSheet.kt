package it.selvitro.driver.shell

// Gli sheet apribili su una corsa.
enum class RideSheet { Late, NoShow, Collect }
