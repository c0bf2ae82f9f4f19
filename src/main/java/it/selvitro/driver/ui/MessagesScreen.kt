/*
 * Shows the driver's conversations with the office: either the list of threads or, once one is
 * picked, that thread's messages with a send field. MessagesScreen keeps the open thread in
 * composition state. When it is null, ThreadList loads the threads from api.chatThreads and passes
 * the unread count up. Tapping a row sets the thread, which swaps in ThreadView; it loads that
 * thread's messages and reloads them after each successful send. Clearing the thread, through the
 * system back or the back button, drops ThreadView and recomposes ThreadList from scratch, so the
 * list is fetched again. Every loader rethrows CancellationException, so leaving a screen stops
 * its request without showing an error.
 */
package it.selvitro.driver.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.StatusBarIcons
import it.selvitro.core.model.ChatMessage
import it.selvitro.core.model.ChatSendBody
import it.selvitro.core.model.ChatThread
import it.selvitro.core.model.RideLivePills
import it.selvitro.driver.R
import it.selvitro.driver.data.DriverApi
import it.selvitro.driver.shell.ChatMessagesLoader
import it.selvitro.driver.shell.ChatSender
import it.selvitro.driver.ui.cruscotto.DrAvatar
import it.selvitro.driver.ui.cruscotto.DrBackButton
import it.selvitro.driver.ui.cruscotto.DrCard
import it.selvitro.driver.ui.cruscotto.DrField
import it.selvitro.driver.ui.cruscotto.DrKicker
import it.selvitro.driver.ui.cruscotto.DrPill
import it.selvitro.driver.ui.cruscotto.DrPrimaryButton
import it.selvitro.driver.ui.cruscotto.DrSecondaryButton
import it.selvitro.driver.ui.cruscotto.DrTone
import it.selvitro.driver.ui.cruscotto.LocalDr

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Tab Messaggi: le conversazioni con l'ufficio e, aperta una, i suoi messaggi con il campo d'invio.
 * Il numero di conversazioni con messaggi non letti va a [onUnreadChanged] (badge del tab).
 */
@Composable
fun MessagesScreen(api: DriverApi, onUnreadChanged: (Int) -> Unit) {
    // Plain remember, not saveable: the open thread lasts only while this composable stays in
    // composition. In the shell, switching tab or pushing a route removes it, so the list shows
    // again on return.
    var open by remember { mutableStateOf<ChatThread?>(null) }
    // Indietro dentro una conversazione torna alla lista.
    BackHandler(enabled = open != null) { open = null }
    StatusBarIcons(LocalDr.current.isNight)
    // Copying the delegated state into a local val lets the null check smart-cast it to a non-null
    // ChatThread for ThreadView.
    val thread = open
    // Only one branch is composed at a time, so the other branch's remembered state is dropped.
    // This is why the list starts over, with loading first, after a thread is closed.
    if (thread == null) {
        ThreadList(api = api, onUnreadChanged = onUnreadChanged, onOpen = { open = it })
    } else {
        ThreadView(api = api, thread = thread, onBack = { open = null })
    }
}

/** Lista delle conversazioni; si ricarica a ogni ritorno dalla conversazione aperta. */
@Composable
private fun ThreadList(api: DriverApi, onUnreadChanged: (Int) -> Unit, onOpen: (ChatThread) -> Unit) {
    val colors = LocalDr.current
    // Null means nothing has loaded yet, which shows the loading item. An empty list is a real
    // answer and shows the empty state.
    var threads by remember { mutableStateOf<List<ChatThread>?>(null) }
    var failed by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // On success it stores the list, clears the error and reports the unread count. On failure it
    // only sets failed, so any earlier list stays in state but is hidden behind the error.
    suspend fun load() {
        try {
            val loaded = api.chatThreads().threads
            threads = loaded
            failed = false
            // Counts threads, not messages: threads with unread 0, 3 and 1 report 2 to the tab
            // badge.
            onUnreadChanged(loaded.count { it.unread > 0 })
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            failed = true
        }
    }
    // Keyed on Unit, so it runs once each time ThreadList enters composition, which includes every
    // return from an open thread.
    LaunchedEffect(Unit) { load() }

    // Capping the width at 640 dp, with the box aligned to TopCenter, keeps the list centred and
    // narrow on wide screens.
    Box(Modifier.fillMaxSize().background(colors.bg).testTag("driver-messages"), contentAlignment = Alignment.TopCenter) {
        LazyColumn(
            Modifier.widthIn(max = 640.dp).fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item(key = "title") {
                Text(
                    stringResource(R.string.driver_tab_messaggi),
                    Modifier.semantics { heading() },
                    style = TextStyle(color = colors.ink, fontSize = 34.sp, fontWeight = FontWeight.Bold),
                )
            }
            val list = threads
            // The checks run in order. A failure wins over any list already loaded, then the
            // not-yet-loaded state, then empty, then the rows.
            when {
                // Retry runs load in the composition scope. failed stays true until a load
                // succeeds, so the error stays on screen during the retry, with no loading item.
                failed -> item(key = "error") { ChatError(onRetry = { scope.launch { load() } }) }
                list == null -> item(key = "loading") { LoadingBox() }
                list.isEmpty() -> item(key = "empty") {
                    Column(
                        Modifier.fillMaxWidth().heightIn(min = 200.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterVertically),
                    ) {
                        Text(stringResource(R.string.driver_chat_empty_title), style = TextStyle(color = colors.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold))
                        Text(stringResource(R.string.driver_chat_empty_message), style = TextStyle(color = colors.muted, fontSize = 15.sp))
                    }
                }
                else -> items(list, key = { it.id }) { thread -> ThreadRow(thread, onClick = { onOpen(thread) }) }
            }
        }
    }
}

/** Riga di una conversazione: ospite, prenotazione e tratta, ultimo messaggio, "Nuovo" se non letta. */
@Composable
private fun ThreadRow(thread: ChatThread, onClick: () -> Unit) {
    val colors = LocalDr.current
    DrCard(
        modifier = Modifier.clip(RoundedCornerShape(20.dp)).clickable(onClick = onClick).testTag("driver-chat-thread-${thread.id}"),
        padding = 14.dp,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The avatar uses the guest name, then the title, and with both null an empty name.
            DrAvatar(name = thread.guestName ?: thread.title.orEmpty())
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Header fallback: the title, or the thread id when there is no title.
                DrKicker(thread.title ?: thread.id)
                Text(
                    thread.guestName ?: thread.route.orEmpty(),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = TextStyle(color = colors.ink, fontSize = 17.sp, fontWeight = if (thread.unread > 0) FontWeight.Bold else FontWeight.SemiBold),
                )
                // The route gets its own line only when the guest name took the main line.
                // Otherwise the route is already the main line and would show twice.
                if (thread.guestName != null && thread.route != null) {
                    Text(thread.route, maxLines = 1, overflow = TextOverflow.Ellipsis, style = TextStyle(color = colors.muted, fontSize = 14.sp))
                }
                thread.lastMessage?.let {
                    Text(it, maxLines = 1, overflow = TextOverflow.Ellipsis, style = TextStyle(color = colors.faint, fontSize = 14.sp))
                }
            }
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // romeTime returns null for a value it cannot format, and then the raw lastAt
                // string is shown as is.
                thread.lastAt?.let { Text(RideLivePills.romeTime(it) ?: it, style = TextStyle(color = colors.faint, fontSize = 13.sp)) }
                if (thread.unread > 0) DrPill(text = stringResource(R.string.driver_chat_new), tone = DrTone.Azure, compact = true)
                if (thread.closed) DrPill(text = stringResource(R.string.driver_chat_closed), compact = true)
            }
        }
    }
}

/** Conversazione aperta: messaggi ([ChatMessagesLoader]) e invio ([ChatSender]); chiusa, solo l'avviso. */
@Composable
private fun ThreadView(api: DriverApi, thread: ChatThread, onBack: () -> Unit) {
    val colors = LocalDr.current
    // remember(api) builds a new loader and sender only when the api instance changes, not on
    // every recomposition.
    val loader = remember(api) { ChatMessagesLoader(api) }
    val sender = remember(api) { ChatSender(api) }
    var messages by remember { mutableStateOf<List<ChatMessage>?>(null) }
    var closed by remember { mutableStateOf(thread.closed) }
    var failed by remember { mutableStateOf(false) }
    // The draft is saveable, so typed text survives recreation, while messages and the flags are
    // refetched or reset.
    var text by rememberSaveable { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var sendFailed by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    suspend fun load() {
        try {
            // The loader is called as a function with the thread id. Its response gives both the
            // messages and the closed flag.
            val response = loader(thread.id)
            messages = response.messages
            closed = thread.closed || response.closed
            failed = false
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            failed = true
        }
    }
    // Keyed on thread.id, so it loads when the view opens or when the id changes.
    LaunchedEffect(thread.id) { load() }
    // Sends the trimmed text: "  hi " goes out as "hi". A blank draft, or a send already in
    // flight, makes the call a no-op, so the keyboard action and the button cannot post twice.
    fun send() {
        val body = text.trim()
        if (body.isEmpty() || sending) return
        sending = true
        sendFailed = false
        scope.launch {
            try {
                // Il messaggio inviato torna dal backend con la ricarica; su errore il testo resta.
                if (sender(ChatSendBody(bookingId = thread.id, text = body)).ok) {
                    // The draft is cleared only after the server accepts the message, and before
                    // the reload.
                    text = ""
                    load()
                } else {
                    sendFailed = true
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                sendFailed = true
            } finally {
                sending = false
            }
        }
    }

    // imePadding lifts the whole column, composer included, above the on-screen keyboard.
    Column(Modifier.fillMaxSize().background(colors.bg).imePadding().testTag("driver-chat-thread")) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DrBackButton(label = stringResource(R.string.driver_back), tag = "driver-chat-back", onClick = onBack)
            Column(Modifier.weight(1f)) {
                Text(
                    thread.guestName ?: thread.title ?: thread.id,
                    Modifier.semantics { heading() },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = TextStyle(color = colors.ink, fontSize = 19.sp, fontWeight = FontWeight.Bold),
                )
                // Subtitle is the title and route joined by " · ", for example "A · B". With both
                // null the joined string is empty and no line is drawn.
                listOfNotNull(thread.title, thread.route).joinToString(" · ").takeIf { it.isNotEmpty() }?.let {
                    Text(it, maxLines = 1, overflow = TextOverflow.Ellipsis, style = TextStyle(color = colors.muted, fontSize = 14.sp))
                }
            }
            if (closed) DrPill(text = stringResource(R.string.driver_chat_closed), compact = true)
        }
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
            val list = messages
            when {
                // Same order as the list: an error hides any earlier messages, and null shows the
                // loading box.
                failed -> ChatError(onRetry = { scope.launch { load() } })
                list == null -> LoadingBox()
                // reverseLayout: la lista parte dal fondo, con l'ultimo messaggio in vista.
                else -> LazyColumn(
                    Modifier.widthIn(max = 640.dp).fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    reverseLayout = true,
                ) {
                    // asReversed gives a reversed view, so the newest message comes first.
                    // reverseLayout places that first item at the bottom, where it is visible.
                    items(list.asReversed(), key = { it.id }) { MessageBubble(it) }
                }
            }
        }
        // The composer is replaced by the closed notice. It also stays hidden until messages have
        // loaded, so a first load that fails shows no field.
        if (closed) {
            Text(
                stringResource(R.string.driver_chat_closed_notice),
                Modifier.fillMaxWidth().background(colors.surface2).padding(16.dp).testTag("driver-chat-closed"),
                style = TextStyle(color = colors.muted, fontSize = 15.sp),
            )
        } else if (messages != null) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The error stays above the field until the next send attempt, which resets
                // sendFailed.
                if (sendFailed) {
                    Text(stringResource(R.string.driver_chat_send_failed), style = TextStyle(color = colors.danger, fontSize = 14.sp))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    DrField(
                        value = text,
                        onValueChange = { text = it },
                        placeholder = stringResource(R.string.driver_chat_placeholder),
                        modifier = Modifier.weight(1f).testTag("driver-chat-field"),
                        framed = true,
                        imeAction = ImeAction.Send,
                        keyboardActions = KeyboardActions(onSend = { send() }),
                    )
                    // enabled mirrors the blank check in send. loading shows progress for the
                    // whole send and reload cycle.
                    DrPrimaryButton(
                        text = stringResource(R.string.driver_chat_send),
                        modifier = Modifier.width(96.dp).testTag("driver-chat-send"),
                        loading = sending,
                        enabled = text.isNotBlank(),
                        onClick = { send() },
                    )
                }
            }
        }
    }
}

/** Fumetto di un messaggio: quelli dell'autista a destra, gli altri a sinistra con l'autore. */
@Composable
private fun MessageBubble(message: ChatMessage) {
    val colors = LocalDr.current
    // The fromDriver flag decides the side, the bubble colour and whether the author line is
    // shown.
    val mine = message.fromDriver
    Column(
        Modifier.fillMaxWidth(),
        horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The author kicker appears only on messages from others that carry an author.
        if (!mine && message.author != null) DrKicker(message.author)
        Text(
            message.text,
            Modifier
                .widthIn(max = 300.dp)
                .background(if (mine) colors.primary else colors.surface2, RoundedCornerShape(16.dp))
                .padding(horizontal = 14.dp, vertical = 10.dp),
            style = TextStyle(color = if (mine) colors.onPrimary else colors.ink, fontSize = 16.sp),
        )
        // If romeTime cannot format sentAt, the raw timestamp string is shown.
        Text(RideLivePills.romeTime(message.sentAt) ?: message.sentAt, style = TextStyle(color = colors.faint, fontSize = 12.sp))
    }
}

/** Errore di caricamento con "Riprova". */
@Composable
private fun ChatError(onRetry: () -> Unit) {
    // Shared by the thread list and the open thread. The retry action is supplied by the caller,
    // so each screen retries its own load.
    Column(
        Modifier.fillMaxWidth().heightIn(min = 200.dp).padding(horizontal = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
    ) {
        Text(stringResource(R.string.driver_chat_load_error), style = TextStyle(color = LocalDr.current.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold))
        DrSecondaryButton(
            text = stringResource(R.string.driver_retry),
            icon = Icons.Filled.Refresh,
            onClick = onRetry,
            modifier = Modifier.widthIn(max = 220.dp),
        )
    }
}
