package it.selvitro.driver.shell

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import it.selvitro.core.model.ServiceCard

/**
 * Navigazione gerarchica dell'autista. Lo stack è per-scheda a push/pop;
 * questo è solo lo stato del contenitore.
 */
class DriverNav {
    var selected by mutableStateOf(DriverTab.Oggi)
        private set
    /**
     * Every tab has an entry from the start, so getValue in push and pop never throws.
     */
    var stacks by mutableStateOf(DriverTab.entries.associateWith { emptyList<DriverRoute>() })
        private set

    fun push(route: DriverRoute, tab: DriverTab) {
        // The map is reassigned rather than mutated, because Compose only notices a new value in
        // the state.
        stacks = stacks + (tab to (stacks.getValue(tab) + route))
    }

    /** Torna indietro nella scheda. false se lo stack è vuoto. */
    fun pop(tab: DriverTab): Boolean {
        val s = stacks.getValue(tab)
        if (s.isEmpty()) return false
        stacks = stacks + (tab to s.dropLast(1))
        return true
    }

    fun select(tab: DriverTab) {
        // Ritoccare la scheda corrente la riporta al suo grafo (stile bottom-nav).
        if (tab == selected) stacks = stacks + (tab to emptyList())
        selected = tab
    }

    /**
     * This closes the overlays and replaces the Oggi stack with just this ride, discarding its
     * previous history.
     */
    fun openRide(service: ServiceCard, sheet: RideSheet?) {
        showProfile = false
        officeFor = null
        selected = DriverTab.Oggi
        stacks = stacks + (DriverTab.Oggi to listOf(DriverRoute.Ride(service, sheet)))
    }

    /** Il profilo sta sopra tutto, fuori dagli stack delle schede. */
    var showProfile by mutableStateOf(false)
    fun openProfile() { showProfile = true }

    /** La scrivania è una destinazione che sta sopra tutto. [contextRide] è la corsa
     *  da cui è stata aperta, se c'è. */
    var officeFor: OfficeRequest? by mutableStateOf(null)
    var contextRide: ServiceCard? by mutableStateOf(null)
    /**
     * This captures contextRide as it is at this moment.
     */
    fun openOffice() { officeFor = OfficeRequest(contextRide) }

    /**
     * Unlike select on the current tab, this keeps the Oggi stack.
     */
    fun showToday() { selected = DriverTab.Oggi }

    fun reset() {
        selected = DriverTab.Oggi
        stacks = DriverTab.entries.associateWith { emptyList() }
        showProfile = false
        officeFor = null
        contextRide = null
    }
}
