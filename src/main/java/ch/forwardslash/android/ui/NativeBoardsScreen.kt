/*
 * Shows the current workspace's Boards as a paged list and keeps that list tied to the host
 * lifecycle. A state object is remembered per api and workspaceId. A DisposableEffect bumps its
 * generation and starts loads on ON_START, and calls hide on ON_STOP and on disposal. Every click
 * first asks the render gate, through nativeBoardsScreenRendered, whether the presentation
 * captured at composition still matches the live state. loadNativeBoards opens a read through
 * state.begin, checks the current user's workspace membership, then fetches a directory page.
 * Results are dropped whenever state.current(read) turns false.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import ch.forwardslash.android.data.CrmModuleItem
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeBoardCreatePresentation
import ch.forwardslash.android.data.NativeBoardCreateRenderGate
import ch.forwardslash.android.data.dispatchNativeBoardCreateRead
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun NativeBoardsScreen(
    api: ForwardslashApi,
    workspaceId: String,
    onSessionExpired: () -> Unit,
    onOpenBoard: (CrmModuleItem) -> Unit,
    onCreateBoard: () -> Unit,
    showHint: Boolean,
    modifier: Modifier = Modifier,
) {
    // Keyed on api and workspaceId, so switching either starts from a fresh state object instead
    // of reusing rows from the previous workspace.
    val state = remember(api, workspaceId) { NativeBoardDirectoryState() }
    val scope = rememberCoroutineScope()
    val owner = LocalLifecycleOwner.current
    val renderGate = remember { NativeBoardCreateRenderGate() }
    // Captured once per composition. Click handlers later pass this snapshot, together with the
    // live visible flag, generation and access, to the gate, and act only when it returns true.
    val presentation = renderGate.capture(state.generation, state.access)
    DisposableEffect(api, workspaceId, owner) {
        // A new generation invalidates reads started by a previous effect.
        state.generation += 1
        // Set before the observer is registered, so the initial load below reflects whether the
        // owner is already started.
        state.visible = owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> {
                    state.visible = true
                    // Each return to the foreground reloads the first page with the stored
                    // archived setting.
                    loadNativeBoards(state, scope, onSessionExpired, workspaceId, api)
                }
                Lifecycle.Event.ON_STOP -> {
                    // Stopping uses the same state.hide call as disposal.
                    state.hide()
                }
                else -> Unit
            }
        }
        owner.lifecycle.addObserver(observer)
        // Loads immediately only when the owner was already at least STARTED when the effect ran.
        if (state.visible) loadNativeBoards(state, scope, onSessionExpired, workspaceId, api)
        onDispose {
            // The observer is removed before hiding, so no later ON_START can start a read for the
            // old keys.
            owner.lifecycle.removeObserver(observer)
            state.hide()
        }
    }
    LazyColumn(
        modifier = modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item { Text("Boards", style = MaterialTheme.typography.headlineSmall) }
        item {
            Row {
                // Refresh passes no cursor and so always requests the first page. It stays
                // disabled while a read is loading.
                TextButton(onClick = { if (nativeBoardsScreenRendered(renderGate, presentation, state)) loadNativeBoards(state, scope, onSessionExpired, workspaceId, api) }, enabled = nativeBoardsScreenRendered(renderGate, presentation, state) && !state.loading) { Text("Refresh") }
                TextButton(onClick = { if (nativeBoardsScreenRendered(renderGate, presentation, state)) onCreateBoard() }, enabled = nativeBoardsScreenRendered(renderGate, presentation, state)) { Text("Create board") }
            }
            // The checked value goes straight to loadNativeBoards as includeArchived. The box
            // itself shows state.includeArchived, so it changes only when the state does.
            FsCheckbox("Include archived boards", state.includeArchived, { checked -> if (nativeBoardsScreenRendered(renderGate, presentation, state)) loadNativeBoards(state, scope, onSessionExpired, workspaceId, api, checked) })
        }
        if (showHint) item { Text("Native Board metadata is current sign-in only; no stored authority token is used.", style = MaterialTheme.typography.bodyMedium) }
        state.error?.let { item { FsBanner(it, true) } }
        if (state.loading) item { CircularProgressIndicator() }
        // Rows are keyed by id, and LazyColumn requires those keys to be unique within the list.
        items(state.rows, key = { item -> item.id }) { item ->
            val generation = state.generation
            val access = state.access
            FsRecordRow(
                item.title.ifEmpty { "Untitled board" },
                "${item.itemCount} tasks \u00b7 ${item.privacy}" + (if (item.archivedAt != null) " \u00b7 Archived" else ""),
                onClick = {
                    if (nativeBoardsScreenRendered(renderGate, presentation, state) && state.canOpen(item, generation, access)) {
                        // The subtitle passed on is only the count, for example itemCount 3 gives
                        // "3 tasks", without the privacy or archived labels.
                        onOpenBoard(CrmModuleItem(item.id, item.title, "${item.itemCount} tasks"))
                    }
                },
            )
        }
        // The empty message appears only for a fresh result with no read in flight, so an empty
        // list during loading is not reported as empty.
        if (state.rows.isEmpty() && state.fresh && !state.loading) item {
            Text("No readable Boards are available in the current workspace")
        }
        state.next?.let { cursor ->
            item {
                // Continues from the server cursor with the current includeArchived, and only
                // while the rows are fresh.
                TextButton(onClick = { if (nativeBoardsScreenRendered(renderGate, presentation, state)) loadNativeBoards(state, scope, onSessionExpired, workspaceId, api, cursor = cursor) }, enabled = nativeBoardsScreenRendered(renderGate, presentation, state) && state.fresh && !state.loading) { Text("Load more") }
            }
        }
        item { Spacer(Modifier.height(8.dp)) }
    }
}

/**
 * The visibility argument is always passed as true, while the state's own visible flag, generation
 * and access come from the live state.
 */
internal fun nativeBoardsScreenRendered(
    gate: NativeBoardCreateRenderGate,
    presentation: NativeBoardCreatePresentation,
    state: NativeBoardDirectoryState,
): Boolean = gate.current(
    presentation,
    true,
    state.visible,
    state.generation,
    state.access,
)

private fun loadNativeBoards(
    state: NativeBoardDirectoryState,
    scope: CoroutineScope,
    onSessionExpired: () -> Unit,
    workspaceId: String,
    api: ForwardslashApi,
    includeArchived: Boolean = state.includeArchived,
    cursor: String? = null,
) {
    // When begin returns null, no coroutine is launched and the loading flag is left as it is.
    val read = state.begin(includeArchived, cursor) ?: return
    scope.launch {
        try {
            // The dispatcher receives state.current(read) as its check, and a null result ends the
            // read silently.
            val user = withContext(Dispatchers.IO) { dispatchNativeBoardCreateRead({ state.current(read) }) { api.currentUser() } }
                ?: return@launch
            // Checked again after switching back, since the generation can change while the
            // request is suspended.
            if (!state.current(read)) return@launch
            // A 401 triggers onSessionExpired but does not stop execution. The membership check
            // below then decides whether an error is shown.
            if (user.status == 401) onSessionExpired()
            if (!state.membership(read, user, workspaceId)) {
                state.error = user.message ?: "Current active workspace membership could not be confirmed."
                return@launch
            }
            val directory = withContext(Dispatchers.IO) { dispatchNativeBoardCreateRead({ state.current(read) }) { api.getNativeBoards(read.includeArchived, read.cursor) } }
                ?: return@launch
            if (!state.current(read)) return@launch
            if (directory.status == 401) onSessionExpired()
            // A rejected page leaves the current rows to state.apply and only sets the error text.
            if (!state.apply(read, directory, workspaceId)) state.error = directory.message ?: "The authenticated Board directory could not be read. Refresh before opening current rows."
        } finally {
            // Only a read from the current generation clears loading, so an older read finishing
            // late cannot hide the spinner of a newer one.
            if (state.generation == read.generation) state.loading = false
        }
    }
}
