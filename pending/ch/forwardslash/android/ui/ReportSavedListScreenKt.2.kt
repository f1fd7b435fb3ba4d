/*
 * Shows one report's outgoing saved-list commands and lets the user send each one directly, send
 * it through an agent picked from a dropdown, or confirm it in a review dialog. All screen state
 * is remembered Compose state. load and write run in the composition's coroutine scope and compare
 * a captured requestId, so answers that arrive after a newer request, or after the screen was
 * hidden, are dropped. A lifecycle observer ties loading to visibility: ON_START shows the screen
 * and loads it, while ON_STOP, ON_DESTROY and disposal clear everything.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.SavedListAgent
import ch.forwardslash.android.data.SavedListHeldCommand
import ch.forwardslash.android.data.SavedListOutgoingCommand
import ch.forwardslash.android.data.SavedListOutgoingReview
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@Composable
internal fun ReportSavedListScreen(
    reportId: String,
    api: ForwardslashApi,
    ownerId: String,
    viewState: SavedViewDefinitionState,
    onBack: () -> Unit,
    onOpen: () -> Unit,
    onAction: () -> Unit,
    onSelect: (String) -> Unit,
    onAuthError: () -> Unit,
    actions: @Composable RowScope.() -> Unit,
    modifier: Modifier = Modifier,
) {
    // Null when the context is not a LifecycleOwner; then no observer is registered, and loads
    // start only from the held-command button or after a write.
    val lifecycleOwner = LocalContext.current as? LifecycleOwner
    val scope = rememberCoroutineScope()
    // Shared by load, write and the UI, which reads its outgoing list and held command.
    val outgoingState = remember { SavedListOutgoingState() }

    var loading by remember { mutableStateOf(false) }
    var visible by remember { mutableStateOf(false) }
    // Increases on every load and every hide; coroutines compare it with the value they captured.
    var requestId by remember { mutableStateOf(0L) }
    var error by remember { mutableStateOf<String?>(null) }
    var agents by remember { mutableStateOf<List<SavedListAgent>?>(null) }
    var review by remember { mutableStateOf<SavedListOutgoingReview?>(null) }
    var pendingReview by remember { mutableStateOf<SavedListOutgoingReview?>(null) }
    var dialogOpen by remember { mutableStateOf(false) }

    // Answers of an older request are dropped once requestId has moved on.
    fun load(message: String? = null, silent: Boolean = false) {
        // Increment before capturing: if a load captured 3 and hide then ran, requestId is 4, so
        // the check below fails and agents stay null.
        requestId += 1
        val currentRequest = requestId
        // With silent true, loading is set to false at once, so the buttons stay enabled while
        // agents are fetched again.
        loading = !silent
        error = message
        scope.launch {
            viewState.load(api)
            outgoingState.refresh(api, onAuthError)
            // Agents are fetched only while the screen is visible; the earlier refreshes still run
            // even if the screen was hidden meanwhile.
            if (!isActive || requestId != currentRequest || !visible) return@launch
            val loaded = api.savedListOutgoingAgents(reportId, ownerId)
            // This second check skips visible and looks only at requestId, which hide also
            // increments.
            if (!isActive || requestId != currentRequest) return@launch
            agents = loaded
            loading = false
        }
    }

    fun write(command: SavedListOutgoingCommand, agent: SavedListAgent? = null) {
        // A write does not increment requestId, so a load started during the write does not stop
        // it; a later load or a hide makes it skip the cleanup and the reload.
        val currentRequest = requestId
        loading = true
        error = null
        scope.launch {
            outgoingState.write(api, reportId, ownerId, command, agent, onAuthError)
            if (!isActive || requestId != currentRequest) return@launch
            review = null
            pendingReview = null
            dialogOpen = false
            // The reload increments requestId, and its silent flag sets loading back to false,
            // which ends the loading state set above.
            load(silent = true)
        }
    }

    fun review(command: SavedListOutgoingCommand) {
        // Takes a snapshot of the agents loaded so far, or an empty list if none have arrived.
        pendingReview = SavedListOutgoingReview(command.list, agents.orEmpty())
        dialogOpen = true
    }

    // Keyed on lifecycleOwner, so a new owner removes the old observer and clears the state before
    // registering again.
    DisposableEffect(lifecycleOwner, reportId) {
        // Invalidates running requests and clears everything shown on screen.
        fun hide() {
            requestId += 1
            visible = false
            loading = false
            error = null
            review = null
            pendingReview = null
            dialogOpen = false
            agents = null
        }

        // When it is added, the observer gets the events that bring it up to the owner's current
        // state, so an owner that has already started sends ON_START and a load begins at once.
        visible = true
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP, Lifecycle.Event.ON_DESTROY -> hide()
                Lifecycle.Event.ON_START -> {
                    visible = true
                    load()
                }
                else -> Unit
            }
        }
        lifecycleOwner?.lifecycle?.addObserver(observer)
        onDispose {
            lifecycleOwner?.lifecycle?.removeObserver(observer)
            // Incrementing requestId here makes any coroutine still in flight discard its result.
            hide()
        }
    }

    Column(modifier) {
        Row {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
            IconButton(onClick = onOpen) {
                Icon(Icons.Default.List, contentDescription = null)
            }
            IconButton(onClick = onAction) {
                Icon(Icons.Default.Settings, contentDescription = null)
            }
            actions()
        }
        error?.let { Text(it) }
        // Set only by confirming the dialog and cleared again after a write succeeds.
        review?.let { Text(it.list.id) }
        val held = outgoingState.held
        // Shown only for the Outgoing variant of the held command.
        if (held is SavedListHeldCommand.Outgoing) {
            TextButton(onClick = {
                // A held command for this list only needs a reload; other lists are opened.
                if (held.command.list.id == reportId) {
                    load()
                } else {
                    onSelect(held.command.list.id)
                }
            }) {
                Text(held.command.list.id)
            }
        }
        outgoingState.outgoing.forEach { command ->
            Row {
                TextButton(onClick = { onSelect(command.list.id) }) { Text(command.list.id) }
                // Send and review stay disabled while a non-silent load or a write is running.
                IconButton(onClick = { write(command) }, enabled = !loading) {
                    Icon(Icons.Default.Send, contentDescription = null)
                }
                IconButton(onClick = { review(command) }, enabled = !loading) {
                    Icon(Icons.Default.Check, contentDescription = null)
                }
                // Picking an agent writes the command with that agent instead of the default null.
                SavedListAgentMenu(agents.orEmpty(), !loading) { agent -> write(command, agent) }
            }
        }
        val shownReview = pendingReview
        // Both flags are needed. Confirming copies the pending review into review and closes the
        // dialog but keeps pendingReview; dismissing clears both.
        if (dialogOpen && shownReview != null) {
            AlertDialog(
                onDismissRequest = { dialogOpen = false; pendingReview = null },
                confirmButton = {
                    TextButton(onClick = { review = shownReview; dialogOpen = false }) {
                        Icon(Icons.Default.Check, contentDescription = null)
                    }
                },
                text = { Text(shownReview.list.id) },
            )
        }
    }
}

@Composable
private fun SavedListAgentMenu(
    agents: List<SavedListAgent>,
    enabled: Boolean,
    onPick: (SavedListAgent) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    Box {
        FsOutlinedButton(onClick = { expanded = true }, enabled = enabled) {
            Icon(Icons.Default.Person, contentDescription = null)
        }
        // The menu is hidden while the button is disabled, even if expanded is still true.
        DropdownMenu(expanded = expanded && enabled, onDismissRequest = { expanded = false }) {
            agents.forEach { agent ->
                DropdownMenuItem(text = { SavedListAgentItemText(agent) }, onClick = { expanded = false; onPick(agent) })
            }
        }
    }
}
