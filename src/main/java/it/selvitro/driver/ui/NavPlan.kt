package it.selvitro.driver.ui

/** What the Nav handoff should do. */
internal sealed interface NavPlan {
    /** Nothing to launch. */
    data object None : NavPlan

    /** Launch the chosen stop now. */
    data class Now(val stop: NavStop) : NavPlan

    /** Launch navigation to [stop] after the WhatsApp handoff. */
    data class AfterWhatsApp(val stop: NavStop) : NavPlan
}
