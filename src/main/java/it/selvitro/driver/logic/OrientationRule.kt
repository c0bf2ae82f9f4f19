package it.selvitro.driver.logic

/**
 * Soglia orientamento per smartphone e tablet.
 * Pura (niente Android) così è testabile; il chiamante passa il
 * smallestScreenWidthDp del configuration.
 *
 * <600dp (smartphone) = portrait bloccato; 600dp+ (tablet) = libero.
 */
fun shouldLockPortrait(smallestScreenWidthDp: Int): Boolean = smallestScreenWidthDp < 600
