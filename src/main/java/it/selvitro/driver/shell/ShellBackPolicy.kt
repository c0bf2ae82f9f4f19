/*
 * Picks one action for the back key in the driver shell, checking open overlays first, then the
 * navigation stack, then the current tab.
 */
package it.selvitro.driver.shell

// Precedenza del tasto back nello shell.
object ShellBackPolicy {
    fun onBack(
        navigatorOpen: Boolean,
        shellSheetOpen: Boolean,
        profileOpen: Boolean,
        stackEmpty: Boolean,
        tab: DriverTab,
    ): BackAction = when {
        navigatorOpen        -> BackAction.CloseNavigator
        shellSheetOpen -> BackAction.CloseShellSheet
        profileOpen    -> BackAction.CloseProfile
        !stackEmpty -> BackAction.Pop
        // With an empty stack, back from any other tab goes to Oggi, and only from Oggi does it
        // exit.
        tab != DriverTab.Oggi -> BackAction.GoToOggi
        else              -> BackAction.Exit
    }
}
