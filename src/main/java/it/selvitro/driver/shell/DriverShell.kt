package it.selvitro.driver.shell

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Today
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import it.selvitro.core.model.ServiceCard
import it.selvitro.driver.R
import it.selvitro.driver.data.DriverApi
import it.selvitro.driver.data.DriverSession
import it.selvitro.driver.push.DriverPushEvents
import it.selvitro.driver.push.PushRegistrar
import it.selvitro.driver.ui.AgendaScreen
import it.selvitro.driver.ui.InAppNavigatorScreen
import it.selvitro.driver.ui.MessagesScreen
import it.selvitro.driver.ui.ProfileScreen
import it.selvitro.driver.ui.ReviewsScreen
import it.selvitro.driver.ui.RideDetailScreen
import it.selvitro.driver.ui.TodayScreen
import it.selvitro.driver.ui.cruscotto.DrSheetHost
import it.selvitro.driver.ui.cruscotto.DrSheetState
import it.selvitro.driver.ui.cruscotto.LocalDr
import it.selvitro.driver.ui.cruscotto.OfficeSheet
import it.selvitro.driver.update.UpdateCheck
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Shell dell'autista loggato: schede Oggi / Agenda / Messaggi con i loro stack, il profilo,
 * l'ufficio e il navigatore sopra tutto, il tasto indietro secondo [ShellBackPolicy].
 */
@Composable
fun DriverShell(session: DriverSession, api: DriverApi) {
    val vm: DriverNavViewModel = viewModel()
    val nav = vm.nav
    val context = LocalContext.current
    val sheets = remember { DrSheetState() }
    // La corsa verso cui è aperto il navigatore in-app.
    var navigating by remember { mutableStateOf<ServiceCard?>(null) }
    val openNavigator: (ServiceCard) -> Unit = { navigating = it }
    val tab = nav.selected
    val stack = nav.stacks.getValue(tab)

    // Registered before the content, so the sheet host's and the screens' own handlers win.
    val back = ShellBackPolicy.onBack(
        navigatorOpen = navigating != null,
        shellSheetOpen = sheets.content != null,
        profileOpen = nav.showProfile,
        stackEmpty = stack.isEmpty(),
        tab = tab,
    )
    BackHandler(enabled = back != BackAction.Exit) {
        when (back) {
            BackAction.CloseNavigator -> navigating = null
            BackAction.CloseShellSheet -> sheets.hide()
            BackAction.CloseProfile -> nav.showProfile = false
            BackAction.Pop -> nav.pop(tab)
            BackAction.GoToOggi -> nav.showToday()
            BackAction.Exit -> Unit
        }
    }

    // Oggi si ricarica a ogni segnale (il primo compreso); ogni push lo incrementa.
    LaunchedEffect(vm.reloadSignal) {
        vm.live.reload(api)
        // Il badge di Messaggi segue le conversazioni non lette anche prima di aprire la scheda.
        runCatching { api.chatThreads().threads.count { it.unread > 0 } }.onSuccess { vm.unreadThreads = it }
    }
    LaunchedEffect(Unit) { DriverPushEvents.reloads.collect { vm.reloadSignal++ } }
    // Richiesta di apertura da una notifica: si apre la corsa del suo giorno sul backend.
    // Collected rather than keyed on the value: taking the request clears it, which would cancel
    // an effect keyed on it while the day loads.
    LaunchedEffect(Unit) {
        DriverOpenRequests.pending.collect {
            if (it != null) consumeOpenRequest(nav, Instant.now(), ReloadServices(api)::invoke)
        }
    }
    LaunchedEffect(Unit) {
        if (vm.sessionEffectsDone) return@LaunchedEffect
        vm.sessionEffectsDone = true
        launch { PushRegistrar.registerPushIfLoggedIn(session, api, context) }
        vm.updateInfo = UpdateCheck.check(api)
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    LaunchedEffect(lifecycle) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            PushRegistrar.refreshIfCapabilitiesChanged(session, api, context)
        }
    }
    // Oggi ragiona sull'ora corrente, rinfrescata ogni 30 s.
    var now by remember { mutableStateOf(Instant.now()) }
    LaunchedEffect(Unit) { while (true) { delay(30_000); now = Instant.now() } }
    // L'ufficio si apre come foglio; la richiesta si consuma all'apertura, così la capsula
    // la riapre anche per la stessa corsa.
    val office = nav.officeFor
    LaunchedEffect(office) {
        if (office == null) return@LaunchedEffect
        sheets.show { OfficeSheet(card = office.ride, driverName = session.driverName, onClose = sheets::hide) }
        nav.officeFor = null
    }

    DrSheetHost(sheets) {
        Box(Modifier.fillMaxSize().background(LocalDr.current.bg)) {
            Column(Modifier.fillMaxSize()) {
                Box(Modifier.weight(1f).fillMaxWidth().statusBarsPadding()) {
                    when (val route = stack.lastOrNull()) {
                        is DriverRoute.Ride -> RideDetailScreen(
                            service = route.service,
                            sheet = route.sheet,
                            api = api,
                            nav = nav,
                            onNavigate = openNavigator,
                            onBack = { nav.pop(tab) },
                        )
                        DriverRoute.Reviews -> ReviewsScreen(api)
                        null -> when (tab) {
                            DriverTab.Oggi -> TodayScreen(
                                session = session, api = api, nav = nav, store = vm.live, now = now,
                                updateInfo = vm.updateInfo, onNavigate = openNavigator,
                            )
                            DriverTab.Agenda -> AgendaScreen(
                                api = api, nav = nav, reloadSignal = vm.reloadSignal,
                                driverName = session.driverName, state = vm.agenda,
                            )
                            DriverTab.Messaggi -> MessagesScreen(api = api, onUnreadChanged = { vm.unreadThreads = it })
                        }
                    }
                }
                DriverTabBar(nav, vm.unreadThreads)
            }
            if (nav.showProfile) {
                // Remembered inside the branch, so the profile always reopens on its own page.
                var reviews by rememberSaveable { mutableStateOf(false) }
                ProfileScreen(
                    session = session,
                    api = api,
                    showReviews = reviews,
                    onShowReviews = { reviews = it },
                    onBack = { nav.showProfile = false },
                    onOffice = nav::openOffice,
                    onLogout = { session.logoutAndUnregisterPush(api) },
                )
            }
            navigating?.let { card ->
                val target = navTargetFor(card)
                InAppNavigatorScreen(target.address, target.label, onClose = { navigating = null })
            }
        }
    }
}

/** Barra delle schede; Messaggi porta il numero delle conversazioni non lette. */
@Composable
private fun DriverTabBar(nav: DriverNav, unread: Int) {
    val dr = LocalDr.current
    NavigationBar(containerColor = dr.surface) {
        for (t in DriverTab.entries) {
            val (label, icon) = when (t) {
                DriverTab.Oggi -> R.string.driver_tab_oggi to Icons.Outlined.Today
                DriverTab.Agenda -> R.string.driver_tab_agenda to Icons.Outlined.CalendarMonth
                DriverTab.Messaggi -> R.string.driver_tab_messaggi to Icons.AutoMirrored.Outlined.Chat
            }
            NavigationBarItem(
                selected = nav.selected == t,
                onClick = { nav.select(t) },
                icon = {
                    BadgedBox(badge = { if (t == DriverTab.Messaggi && unread > 0) Badge { Text("$unread") } }) {
                        Icon(icon, null)
                    }
                },
                label = { Text(stringResource(label)) },
                // Il badge sta nell'icona, di cui la voce con etichetta azzera la semantica: il numero va sulla voce.
                modifier = Modifier.testTag("driver-tab-${t.name.lowercase()}")
                    .semantics { if (t == DriverTab.Messaggi && unread > 0) stateDescription = "$unread" },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = dr.azure, selectedTextColor = dr.azure,
                    indicatorColor = dr.azure.copy(alpha = 0.12f),
                    unselectedIconColor = dr.muted, unselectedTextColor = dr.muted,
                ),
            )
        }
    }
}
