/*
 * Renders a read-only Team Chat screen for one tenant on top of a state holder taken from the API,
 * and ties the life of its presentation to the host lifecycle. A presentation is created on start
 * and hidden on stop or disposal. Each user action asks the state holder for an optional read
 * ticket, which execute runs on the IO dispatcher. Recomposition follows the holder's update
 * stream, and the UI branches on the current view's phase. An expiry callback from the holder runs
 * a gate step before the caller's session-expired handler.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeTeamChatPhase
import ch.forwardslash.android.data.NativeTeamChatPresentation
import ch.forwardslash.android.data.NativeTeamChatRead
import ch.forwardslash.android.data.nativeTeamChatSearchQuery

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun NativeTeamChatScreen(
    api: ForwardslashApi,
    tenant: String,
    onSessionExpired: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The holder is kept for as long as the same api instance is passed in; a new api builds a
    // fresh holder over its nativeTeamChat.
    val state = remember(api) { NativeTeamChatState(api.nativeTeamChat) }
    val lifecycle = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Always calls the newest handler from the caller, even though the effect below was set up
    // during an earlier composition.
    val rememberedOnSessionExpired by rememberUpdatedState(onSessionExpired)
    // Keyed on api and tenant, so switching either drops the old presentation reference before the
    // effect re-runs.
    var presentation by remember(api, tenant) { mutableStateOf<NativeTeamChatPresentation?>(null) }
    // Reading the value makes this composable recompose whenever the state publishes an update.
    state.updates.collectAsState().value

    // A null ticket means the state holder decided no read is needed, so nothing is launched.
    fun execute(ticket: NativeTeamChatRead?) {
        ticket ?: return
        // The launch uses the composition scope, so runs still in flight are cancelled once this
        // screen leaves composition.
        scope.launch {
            withContext(Dispatchers.IO) { executeTicket(state, ticket) }
        }
    }

    // Re-runs, disposing the previous run first, whenever the holder, tenant or lifecycle owner
    // changes.
    DisposableEffect(state, tenant, lifecycle) {
        // Hides any current presentation before creating the next one, so a repeated call replaces
        // it and only one stays active.
        fun show() {
            presentation?.also(state::hide)
            // The callback passed here is what the holder invokes on session expiry; gate runs
            // inside a coroutine before the caller is notified.
            val next = state.present(tenant) { gate ->
                scope.launch {
                    gate()
                    rememberedOnSessionExpired()
                }
            }
            presentation = next
            // Every new presentation starts with a refresh built from its own initial view.
            execute(state.view(next)?.let { state.refresh(next, it) })
        }

        // Idempotent: with no presentation it only writes null again.
        fun hide() {
            presentation?.also(state::hide)
            presentation = null
        }

        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> show()
                Lifecycle.Event.ON_STOP -> hide()
                else -> Unit
            }
        }
        lifecycle.lifecycle.addObserver(observer)
        // Covers the case where the screen appears after the owner has already started, so the
        // first show does not wait for a later ON_START.
        if (lifecycle.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            show()
        }
        // Stops listening first, then hides, so no lifecycle event can bring back a presentation
        // after disposal.
        onDispose {
            lifecycle.lifecycle.removeObserver(observer)
            hide()
        }
    }

    val active = presentation
    // Both values are null until show has run, which drives the placeholder text below.
    val view = active?.let { state.view(it) }

    Column(
        modifier = modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Team Chat", style = MaterialTheme.typography.headlineSmall)
        Text("Read only · oldest messages first · manual pages of 50")
        if (active == null || view == null) {
            Text("Open Team Chat to read the current workspace.")
        } else {
            // Search is offered in every phase except a lost session or denied access.
            if (view.phase !in setOf(NativeTeamChatPhase.EXPIRED, NativeTeamChatPhase.DENIED)) {
                OutlinedTextField(
                    value = view.query,
                    onValueChange = { state.editQuery(active, view, it) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Search this conversation") },
                    singleLine = true,
                )
                // The query counts as searchable when nativeTeamChatSearchQuery accepts it without
                // throwing; any exception disables the button, as does the LOADING phase.
                val canSearch = view.phase != NativeTeamChatPhase.LOADING &&
                    runCatching { nativeTeamChatSearchQuery(view.query) }.isSuccess
                Button(onClick = { execute(state.search(active, view)) }, enabled = canSearch) {
                    Text("Search")
                }
            }
            when (view.phase) {
                NativeTeamChatPhase.IDLE, NativeTeamChatPhase.LOADING -> {
                    CircularProgressIndicator()
                    Text("Reading current workspace and conversation access…")
                }
                NativeTeamChatPhase.EXPIRED -> {
                    Text("Your secure session changed. Sign in or reopen this workspace.")
                }
                NativeTeamChatPhase.DENIED -> {
                    Text("Current Team Chat access could not be confirmed.")
                    Button(onClick = { execute(state.refresh(active, view)) }) {
                        Text("Check Access Again")
                    }
                }
                // RETRY covers both a failed search and a failed read, and view.searchError picks
                // the message.
                NativeTeamChatPhase.RETRY -> {
                    Text(
                        if (view.searchError) {
                            "Search did not complete. This is not a no-results response. Search again to retry."
                        } else {
                            "The read did not complete. Previous private messages have been cleared."
                        },
                    )
                    // A reload is offered only after a failed read; after a failed search the user
                    // retries from the search button above.
                    if (!view.searchError) {
                        Button(onClick = { execute(state.retry(active, view)) }) {
                            Text("Reload Current Scope")
                        }
                    }
                }
                NativeTeamChatPhase.READY -> {
                    if (view.support) {
                        Text("Support context is active. This view performs reads only.")
                    }
                    Row {
                        Button(onClick = { execute(state.refresh(active, view)) }) {
                            Text("Latest")
                        }
                        // Restart is offered only while a conversation is selected.
                        if (view.selectedId != null) {
                            TextButton(onClick = { execute(state.restart(active, view)) }) {
                                Text("Restart Scope")
                            }
                        }
                    }
                    if (view.rail.isEmpty()) {
                        Text("No conversations are available in this workspace.")
                    }
                    // Hits, rail entries and messages share one lazy list, so every key carries a
                    // prefix ("hit:", "rail:", "message:") to keep the ids of different kinds from
                    // colliding.
                    LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        view.hits?.let { hits ->
                            item { Text("Search Results", style = MaterialTheme.typography.titleMedium) }
                            item { HitsSummary(hits) }
                            items(hits, key = { "hit:${it.messageId}" }) { hit ->
                                OutlinedButton(
                                    onClick = { execute(state.openHit(active, view, hit)) },
                                    enabled = view.phase == NativeTeamChatPhase.READY,
                                    modifier = Modifier.fillMaxWidth(),
                                ) { Text("${hit.conversationLabel ?: hit.conversationId}: ${hit.snippet.orEmpty()}") }
                            }
                        }
                        // The selected conversation is bold and its button is disabled, so it
                        // cannot be opened again.
                        items(view.rail, key = { "rail:${it.id}" }) { conversation ->
                            OutlinedButton(
                                onClick = { execute(state.select(active, view, conversation)) },
                                enabled = view.phase == NativeTeamChatPhase.READY && view.selectedId != conversation.id,
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Text(
                                    "${conversation.title ?: conversation.id} (${conversation.type}) · ${conversation.unread} unread",
                                    fontWeight = if (view.selectedId == conversation.id) FontWeight.Bold else null,
                                )
                            }
                        }
                        // A selected conversation with an empty message list shows this note
                        // rather than an empty area.
                        if (view.selectedId != null && view.messages.isEmpty()) {
                            item {
                                Text("No messages in this page.")
                            }
                        }
                        // A deleted message shows "[deleted]" instead of its text.
                        items(view.messages, key = { "message:${it.id}" }) { message ->
                            Text("${message.createdAt} · ${if (message.deleted) "[deleted]" else message.body.orEmpty()}")
                        }
                        if (view.selectedId != null) {
                            item {
                                Text("Revision ${view.revision} · ${view.messages.size} messages")
                                // A further page can be read only while the view reports where the
                                // next one starts; otherwise the last readable message is on screen.
                                if (view.next != null) {
                                    Button(
                                        onClick = { execute(state.next(active, view)) },
                                        enabled = view.phase == NativeTeamChatPhase.READY,
                                    ) {
                                        Text(if (view.phase == NativeTeamChatPhase.LOADING) "Reading…" else "Load More Messages")
                                    }
                                } else {
                                    Text("This page already contains the latest readable message.")
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
