package it.selvitro.driver

import androidx.compose.runtime.Composable

/** Radice dell'app sulla sessione e sull'API del grafo ([AppGraph.init] già chiamato). */
@Composable
fun DriverRoot() {
    DriverApp(AppGraph.session, AppGraph.api)
}
