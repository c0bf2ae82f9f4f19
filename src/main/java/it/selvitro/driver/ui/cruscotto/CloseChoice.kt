package it.selvitro.driver.ui.cruscotto

/** Una risposta alla domanda di chiusura: incassato in contanti, con carta, in altro
 *  modo, oppure niente da incassare. */
enum class CloseChoice { Cash, Card, Other, Nothing }
