package it.selvitro.driver.ui.cruscotto

/** Dimensione della lastra del marchio: header o hero. */
enum class DrBrandSize { Header, Hero }
