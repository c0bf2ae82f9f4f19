package it.selvitro.driver.ui.cruscotto

/** Il corpo da mandare per chiudere una corsa con una [CloseChoice]: l'esito, il modo
 *  d'incasso se noto, e la nota se il conducente ce l'ha scritta. */
data class CloseBody(val outcome: String, val method: String?, val note: String?)
