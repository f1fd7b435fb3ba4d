/*
 * Renders a Compose screen where the user stores an MCP token, verifies the workspace binding and
 * its tools, stages or reads a tool call, and confirms a draft or pending command. Every network
 * call runs on Dispatchers.IO inside the remembered coroutine scope. Before starting, each call
 * captures state.generation and state.accessGeneration, and it drops its result when current() no
 * longer matches after the suspension. Shared flags on NativeMcpWorkflowState keep operations
 * apart: load sets loading, stage, write and runRead set busy, and idle() gates most actions.
 * Remembered local state holds the open dialogs, and editGeneration tags each editor opening so
 * that late results from an older editor are ignored.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.McpTool
import ch.forwardslash.android.data.NativeContactChannelSnapshot
import ch.forwardslash.android.data.NativeMcpChannelCommand
import ch.forwardslash.android.data.NativeMcpReview
import ch.forwardslash.android.data.currentNativeMcpReview
import ch.forwardslash.android.data.currentNativeMeetingNotesResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every response with status 401 calls onSessionExpired, but the response is still processed
 * afterwards. expectedWorkspaceId is checked on every membership lookup.
 */
@Composable
internal fun McpConnectionScreen(
    api: ForwardslashApi,
    expectedWorkspaceId: String,
    state: NativeMcpWorkflowState,
    onSessionExpired: () -> Unit,
    modifier: Modifier = Modifier
) {
    val setupInputState = remember { mutableStateOf("") }
    var setupInput by setupInputState
    val selectedToolState = remember { mutableStateOf<McpTool?>(null) }
    var selectedTool by selectedToolState
    // Counter bumped each time the tool editor is opened or closed. Callbacks capture it as kind
    // and compare it later. For example, a read started at 3, then a close (4) and a reopen of the
    // same tool (5), sees 5 ≠ 3 and discards its result.
    val editGenerationState = remember { mutableStateOf(0L) }
    var editGeneration by editGenerationState
    val queryState = remember { mutableStateOf("") }
    var query by queryState
    var argumentsJson by remember { mutableStateOf("{}") }
    val readResultState = remember { mutableStateOf<String?>(null) }
    var readResult by readResultState
    val reviewState = remember { mutableStateOf<NativeMcpReview?>(null) }
    var review by reviewState
    // Pairs the review with the evidence snapshot it was opened against, so validContact can
    // require that state.evidence still equals that snapshot.
    val contactReviewState = remember { mutableStateOf<Pair<NativeMcpReview, NativeContactChannelSnapshot>?>(null) }
    var contactReview by contactReviewState
    // Only "disconnect" is ever assigned. The dialog compares the live value with the one it
    // captured.
    val confirmationSourceState = remember { mutableStateOf<String?>(null) }
    var confirmationSource by confirmationSourceState
    // Set when load is asked to run while a verification is loading. It is consumed by load's
    // finally block or by the LaunchedEffect further down.
    val reloadRequestedState = remember { mutableStateOf(false) }
    var reloadRequested by reloadRequestedState
    val scope = rememberCoroutineScope()
    val owner = LocalLifecycleOwner.current

    // Passes the item's live visibility and generations together with the captured ones, and
    // serves as the staleness gate after every suspension point.
    fun current(item: NativeMcpWorkflowState, generation: Long, accessGeneration: Long): Boolean =
        isCurrent(item, generation, accessGeneration)

    // Bumping editGeneration here means closing and reopening the same tool still invalidates
    // callbacks captured by the earlier opening.
    fun closeEditor() = closeEditor(editGenerationState, selectedToolState, readResultState)

    // Drops every dialog and the typed token. It runs on stop, on disposal and whenever either
    // generation changes.
    fun clearPresentations() = clearPresentations(reviewState, contactReviewState, confirmationSourceState, editGenerationState,
        selectedToolState, readResultState, setupInputState)

    // Verifies the binding and lists its tools, storing the result in item.verification and
    // marking it fresh.
    fun load(item: NativeMcpWorkflowState) = LoadSessionAction(
        item, scope, reloadRequestedState, reviewState, contactReviewState, editGenerationState,
        selectedToolState, readResultState, expectedWorkspaceId, onSessionExpired, api,
    )()

    // Stages a non-read-only tool call. It requires idle state, no block, no existing draft, and
    // an editor still open on this tool with the same editGeneration (kind) as when the button was
    // pressed.
    fun stage(item: NativeMcpWorkflowState, tool: McpTool, source: String, kind: Long) {
        if (!idle(item) || item.blocked || item.draft != null || selectedTool != tool || editGeneration != kind) return
        val generation = item.generation
        val accessGeneration = item.accessGeneration
        // busy blocks load, write, runRead and another stage until the finally block below clears
        // it.
        item.busy = true
        item.error = null
        item.notice = null
        scope.launch {
            runMcpConnectionStage(generation, accessGeneration, tool, kind, expectedWorkspaceId, source, item, onSessionExpired, api,
                selectedToolState, editGenerationState, reviewState, readResultState)
        }
    }

    // persisted true proceeds with state.pending, which must carry a key. persisted false binds
    // the draft, which requires no pending command. For example, pending = C with a non-null key
    // passes only with persisted true, because with false the check expects pending to be null.
    fun write(item: NativeMcpWorkflowState, command: NativeMcpChannelCommand, persisted: Boolean) {
        if (!idle(item) || item.other || item.requiredRead != null || item.pending != (if (persisted) command else null) || (persisted && command.key == null) || (!persisted && item.draft != command)) return
        val generation = item.generation
        val accessGeneration = item.accessGeneration
        item.busy = true
        item.error = null
        item.notice = null
        // Any open review or editor is dismissed before the request, so the same command cannot be
        // submitted twice from a still-visible dialog.
        review = null
        contactReview = null
        closeEditor()
        scope.launch {
            mcpChannelWrite(generation, accessGeneration, command, expectedWorkspaceId, item, persisted, onSessionExpired, api)
        }
    }

    // Runs a read-only tool through the verified identity rather than through membership, so it
    // needs a current verification.
    fun runRead(item: NativeMcpWorkflowState, tool: McpTool, args: String, kind: Long) {
        val identity = item.verification?.identity
        if (identity == null || !idle(item) || !tool.readOnly || selectedTool != tool || editGeneration != kind) return
        val generation = item.generation
        val accessGeneration = item.accessGeneration
        item.busy = true
        item.error = null
        readResult = null
        scope.launch {
            ch.forwardslash.android.ui.runRead(generation, accessGeneration, tool, kind, item, api, identity, args,
                selectedToolState, editGenerationState, readResultState)
        }
    }

    // Checks captured generations against the live state plus the editor's identity. Every editor
    // dialog callback goes through it.
    fun active(generation: Long, accessGeneration: Long, tool: McpTool, kind: Long): Boolean =
        current(state, generation, accessGeneration) && selectedTool == tool && editGeneration == kind

    // Re-evaluated at click time and mirrors write's own guard, so a click in a review made stale
    // by a newer review or generation is ignored.
    fun validReview(item: NativeMcpReview, persisted: Boolean, command: NativeMcpChannelCommand): Boolean =
        currentNativeMcpReview(item, review, state.visible, state.generation, state.accessGeneration) && idle(state) && !state.other && state.requiredRead == null && if (persisted) {
            state.pending == command && command.key != null
        } else {
            state.pending == null && state.draft == command
        }

    // Valid only while the dialog's review is still current, the state is idle, the pending
    // command is the reviewed one, and the evidence is still the snapshot shown.
    fun validContact(
        item: NativeMcpReview,
        snapshot: NativeContactChannelSnapshot,
    ): Boolean = currentNativeMcpReview(item, contactReview?.first, state.visible, state.generation, state.accessGeneration) && idle(state) && state.pending == item.command && state.evidence == snapshot

    // Refuses confirmation once the generation changed after the dialog opened, or while any
    // operation runs.
    fun validConfirm(source: String, generation: Long, accessGeneration: Long): Boolean =
        mcpConnectionScreenValid(source, generation, accessGeneration, state, confirmationSourceState)

    // Restarting on a new api, workspace, state or owner bumps the generation, so requests from
    // the earlier setup are discarded.
    DisposableEffect(api, expectedWorkspaceId, state, owner) {
        state.generation += 1
        // Visibility starts from the lifecycle's current state, because the observer below only
        // reports later transitions.
        state.visible = owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        state.fresh = false
        val observer = McpConnectionScreenLifecycleObserver(state, scope, reloadRequestedState, reviewState, contactReviewState,
            editGenerationState, selectedToolState, readResultState, expectedWorkspaceId, onSessionExpired, api,
            confirmationSourceState, setupInputState)
        owner.lifecycle.addObserver(observer)
        // addObserver replays ON_START to a new observer when the owner is already started, so
        // that path has already called load. This call then finds loading set and queues one
        // repeat.
        if (api.hasMcpToken()) load(state)
        // Disposal bumps the generation so coroutines still in flight drop their results.
        onDispose {
            owner.lifecycle.removeObserver(observer)
            state.generation += 1
            clearPresentations()
        }
    }

    // Any generation or access change, including one made outside this screen, closes every dialog
    // and the editor.
    LaunchedEffect(state.generation, state.accessGeneration, block = McpConnectionScreenClearEffect(reviewState, contactReviewState,
        confirmationSourceState, editGenerationState, selectedToolState, readResultState, setupInputState))

    // Runs a verification that was requested while another one was still loading.
    LaunchedEffect(state.visible, state.busy, state.loading, state.requiredRead) {
        // Proceeds only in the state in which load would not return early, and clears the flag
        // first so the request runs once.
        if (state.visible && !state.busy && !state.loading && reloadRequested) {
            reloadRequested = false
            load(state)
        }
    }

    LazyColumn(
        modifier
            .fillMaxSize()
            .padding(horizontal = 20.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            Text("MCP connection", style = MaterialTheme.typography.titleLarge)
        }
        // Token entry is locked while a verification or an operation is running.
        item { McpConnectionScreenTokenField(state, setupInputState) }
        item {
            // Saves the trimmed token when one was typed, then reverifies. With blank input it
            // reverifies using the stored token.
            Button(
                enabled = state.visible && !state.loading && !state.busy,
                onClick = {
                    if (setupInput.isNotBlank()) {
                        val generation = state.generation
                        val accessGeneration = state.accessGeneration
                        state.busy = true
                        state.error = null
                        scope.launch {
                            verifyMcpToken(generation, accessGeneration, state, api, setupInput.trim(), expectedWorkspaceId, setupInputState)
                            // A refused key keeps its error; only a saved one is verified with its tools.
                            if (state.error == null) load(state)
                        }
                    } else load(state)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("mcp_refresh")
            ) { Text("Verify current workspace and tools") }
        }
        // Shown only while a token is stored. It opens a confirmation instead of clearing the
        // token directly.
        if (api.hasMcpToken()) {
            item {
                OutlinedButton(
                    enabled = state.visible && !state.loading && !state.busy,
                    onClick = { confirmationSource = "disconnect" },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("mcp_disconnect")
                ) { Text("Disconnect MCP token") }
            }
        }
        state.error?.let { error -> item { Text(error, color = MaterialTheme.colorScheme.error) } }
        state.notice?.let { value -> item { Text(value, color = MaterialTheme.colorScheme.error) } }
        // Another Contact request holds the interlock; it must be reviewed before an MCP Contact change.
        if (state.other) {
            item {
                FsBanner("${state.interlock.label ?: "An original Contact request"} must be reviewed in Contact Channels or Privacy before an MCP Contact change.")
            }
        }
        if (state.requiredRead != null) {
            item {
                Text("This verified binding is checking current local and peer-owned facts to prepare a replacement command.")
            }
        }
        state.pending?.let { command ->
            item {
                ElevatedCard {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Confirmed command was staged and has a verifiable recovery point.")
                        // The snapshot button appears only when evidence exists. If state.review
                        // returns null, no dialog opens.
                        state.evidence?.let { snapshot ->
                            OutlinedButton(
                                onClick = { state.review(command)?.let { contactReview = it to snapshot } }
                            ) { Text("Review latest device-held snapshot") }
                        }
                        // Requires a fresh, idle state and no workspace mismatch before the
                        // confirmed-change review can open.
                        Button(
                            onClick = { review = state.review(command) },
                            enabled = idle(state) && !state.other,
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("mcp_write_confirmed")
                        ) { Text("Proceed with confirmed change") }
                    }
                }
            }
        }
        // A draft is offered only while nothing is pending, matching write's rule for persisted
        // false.
        state.draft?.takeIf { state.pending == null }?.let { draft ->
            item {
                Button(
                    onClick = { review = state.review(draft) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("mcp_write_proposal")
                ) { Text("Review reconciled proposed command") }
            }
        }
        state.verification?.let { result ->
            // The count covers all tools, not just the filtered ones.
            item { McpConnectionScreenVerifiedItem(result, queryState) }
            // Case-insensitive match on name or description. An empty query matches every tool.
            val filteredTools = result.tools.filter {
                it.name.contains(query, true) || it.description.contains(query, true)
            }
            // Keying by name keeps each card's identity stable as the filter changes.
            items(
                filteredTools.size,
                key = McpConnectionScreenItemKey({ it.name }, filteredTools),
                contentType = McpConnectionScreenContentType(McpConnectionScreenNullKey, filteredTools),
            ) { index ->
                val tool = filteredTools[index]
                Card(Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(14.dp)) {
                        Text(tool.name, style = MaterialTheme.typography.titleMedium)
                        Text(tool.description, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        // Opening the editor bumps editGeneration, resets the arguments to "{}"
                        // and clears any previous read result.
                        TextButton(
                            enabled = state.visible && !state.busy && state.requiredRead == null,
                            onClick = {
                                editGeneration += 1
                                selectedTool = tool
                                argumentsJson = "{}"
                                readResult = null
                            }
                        ) { Text(if (tool.readOnly) "Read" else "Stage") }
                    }
                }
            }
        }
    }

    selectedTool?.let { tool ->
        val editGeneration = editGeneration
        val selectionGeneration = state.generation
        val selectionAccess = state.accessGeneration
        AlertDialog(
            onDismissRequest = {
                val accepted = active(selectionGeneration, selectionAccess, tool, editGeneration)
                if (accepted && !state.busy) closeEditor()
            },
            title = { Text(if (tool.readOnly) "Read ${tool.name}" else "Stage ${tool.name}") },
            text = {
                Column(
                    Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text("The arguments validated on a single snapshot of the current binding entry point must remain unchanged through preparation, staging, review, and any read. The resulting current-version proposal shows every eligible workspace for explicit transfer choices.")
                    // Edits are accepted only while this editor instance and its generations are
                    // still current.
                    OutlinedTextField(
                        value = argumentsJson,
                        onValueChange = {
                            if (active(selectionGeneration, selectionAccess, tool, editGeneration)) argumentsJson = it
                        },
                        enabled = !state.busy,
                        modifier = Modifier.fillMaxWidth(),
                        maxLines = 12
                    )
                    // Shows the output of the last read performed by this editor instance.
                    readResult?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !state.busy && active(selectionGeneration, selectionAccess, tool, editGeneration),
                    onClick = {
                        if (tool.readOnly) runRead(state, tool, argumentsJson, editGeneration)
                        else stage(state, tool, argumentsJson, editGeneration)
                    }
                ) { Text(if (tool.readOnly) "Read now" else "Review proposal") }
            },
            dismissButton = {
                TextButton(
                    enabled = !state.busy,
                    onClick = {
                        val accepted =
                            active(selectionGeneration, selectionAccess, tool, editGeneration)
                        if (accepted) closeEditor()
                    }
                ) { Text("Cancel") }
            }
        )
    }

    review?.let { item ->
        val command = item.command
        // A review is treated as persisted exactly when its command equals the current pending
        // command.
        val persisted = command == state.pending
        AlertDialog(
            onDismissRequest = { if (review == item) review = null },
            title = {
                Text(
                    if (persisted) "Review and proceed with confirmed change"
                    else "Stage, review, and bind reconciled command"
                )
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The exact tool and argument text that will be sent.
                    Text("${command.tool} ${command.arguments}")
                    Text(
                        "Only the exact shown wire command can be confirmed. It remains pending and can be proceeded with later."
                    )
                }
            },
            confirmButton = {
                TextButton(
                    enabled = idle(state) && !state.other && state.requiredRead == null,
                    onClick = {
                        if (validReview(item, persisted, command)) write(state, command, persisted)
                    }
                ) {
                    Text(if (persisted) "Proceed with confirmed change" else "Confirm proposed change")
                }
            },
            dismissButton = {
                TextButton(
                    enabled = !state.busy,
                    onClick = { if (review == item) review = null }) { Text("Close") }
            }
        )
    }

    // Dismissal compares the whole pair, so closing an older dialog cannot clear a newer contact
    // review.
    contactReview?.let { (item, snapshot) ->
        AlertDialog(
            onDismissRequest = { if (contactReview == item to snapshot) contactReview = null },
            confirmButton = {
                TextButton(
                    enabled = validContact(item, snapshot),
                    onClick = {
                        if (validContact(item, snapshot)) contactReview = null
                    }
                ) { Text("Confirm current comparison") }
            },
            dismissButton = { TextButton(onClick = { if (contactReview == item to snapshot) contactReview = null }) { Text("Close") } },
            title = { Text("Contact comparison") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Shows the device-held snapshot fields that validContact compares against
                    // state.evidence.
                    Text(snapshot.name ?: snapshot.contactId)
                    Text("Emails: ${snapshot.emails.joinToString { it.value }.ifBlank { "-" }}")
                    Text("Phones: ${snapshot.phones.joinToString { it.value }.ifBlank { "-" }}")
                }
            }
        )
    }

    // The generations are captured when the dialog opens, so any later bump disables Disconnect.
    confirmationSource?.let { source ->
        val generation = state.generation
        val accessGeneration = state.accessGeneration
        AlertDialog(
            onDismissRequest = { if (confirmationSource == source) confirmationSource = null },
            confirmButton = { source.ClearTokenButton(state, generation, accessGeneration, api, confirmationSourceState, setupInputState) },
            dismissButton = { TextButton(onClick = { if (confirmationSource == source) confirmationSource = null }) { Text("Cancel") } },
            title = { Text("Disconnect MCP token") },
            text = { Text("The stored MCP token is removed from this device and the verified binding is cleared.") }
        )
    }
}

/**
 * Actions require a visible, authorized and freshly verified state with nothing loading or busy.
 */
private fun idle(state: NativeMcpWorkflowState): Boolean =
    state.visible && state.authorized && state.fresh && !state.loading && !state.busy

/** A review of command tied to the state's current generations. */
private fun NativeMcpWorkflowState.review(command: NativeMcpChannelCommand): NativeMcpReview =
    NativeMcpReview(command, generation, accessGeneration)

/** True while the screen that captured stamp and access is still the visible, current one. */
internal fun isCurrent(state: NativeMcpWorkflowState, stamp: Long, access: Long): Boolean =
    currentNativeMeetingNotesResponse(state.visible, state.generation, stamp, state.accessGeneration, access)

/** Closes the tool editor; the bumped instance makes callbacks of the closed editor stale. */
internal fun closeEditor(editorInstance: MutableState<Long>, selectedTool: MutableState<McpTool?>, result: MutableState<String?>) {
    editorInstance.value += 1
    selectedTool.value = null
    result.value = null
}

/** The disconnect confirmation counts only while its source is open and the screen is current and idle. */
internal fun mcpConnectionScreenValid(source: String, stamp: Long, access: Long, state: NativeMcpWorkflowState, removal: MutableState<String?>): Boolean =
    removal.value == source && isCurrent(state, stamp, access) && !state.busy && !state.loading

/**
 * Fetches membership on the IO dispatcher. It returns null without touching error when the result
 * is stale, and sets error when membership yields no workspace.
 */
internal suspend fun member(
    onSessionExpired: () -> Unit, state: NativeMcpWorkflowState, expectedWorkspaceId: String, api: ForwardslashApi,
    stamp: Long, access: Long, originalActor: String? = null,
): String? {
    val response = withContext(Dispatchers.IO) { api.currentUser() }
    if (!isCurrent(state, stamp, access)) return null
    if (response.status == 401) onSessionExpired()
    return state.membership(response, expectedWorkspaceId, originalActor).also { workspace ->
        if (workspace == null) state.error = response.message ?: "Active original workspace membership could not be confirmed."
    }
}

/** Sends the confirmed channel command through the saved MCP key while the screen stays current. */
internal fun sendChannelCommand(api: ForwardslashApi, command: NativeMcpChannelCommand, stamp: Long, access: Long, state: NativeMcpWorkflowState) =
    api.executeNativeMcpChannel(command) { isCurrent(state, stamp, access) }

/** Loads the binding: membership, verification and, for a held command, the actual contact (see loadMcpConnection). */
internal fun mcpConnectionScreenLoad(
    state: NativeMcpWorkflowState, scope: CoroutineScope, queued: MutableState<Boolean>,
    review: MutableState<NativeMcpReview?>, release: MutableState<Pair<NativeMcpReview, NativeContactChannelSnapshot>?>,
    editorInstance: MutableState<Long>, selectedTool: MutableState<McpTool?>, result: MutableState<String?>,
    expectedWorkspaceId: String, onSessionExpired: () -> Unit, api: ForwardslashApi,
) {
    // A hidden screen or a running stage, write or read makes this a no-op.
    if (!state.visible || state.busy) return
    if (state.loading) {
        // Another verification is running; repeat once it has finished.
        queued.value = true
        return
    }
    val stamp = state.generation
    val access = state.accessGeneration
    val need = state.requiredRead
    val held = state.pending
    val original = need?.command ?: held ?: state.draft
    state.loading = true
    state.fresh = false
    state.error = null
    review.value = null
    release.value = null
    closeEditor(editorInstance, selectedTool, result)
    scope.launch {
        loadMcpConnection(stamp, access, original, state, expectedWorkspaceId, need, held, onSessionExpired, api, queued, scope,
            review, release, editorInstance, selectedTool, result)
    }
}

@Composable
internal fun SecretLabel() = Text("MCP token")

@Composable
internal fun SearchToolsLabel() = Text("Search binding entry points")

/** Drops every dialog, the tool editor and the typed token. */
internal fun clearPresentations(
    review: MutableState<NativeMcpReview?>, release: MutableState<Pair<NativeMcpReview, NativeContactChannelSnapshot>?>,
    removal: MutableState<String?>, editorInstance: MutableState<Long>, selectedTool: MutableState<McpTool?>,
    result: MutableState<String?>, token: MutableState<String>,
) {
    review.value = null
    release.value = null
    removal.value = null
    closeEditor(editorInstance, selectedTool, result)
    token.value = ""
}

/** Each start begins a new generation and reverifies; a stop hides the screen and drops verification and dialogs. */
internal fun onLifecycleEvent(
    state: NativeMcpWorkflowState, scope: CoroutineScope, queued: MutableState<Boolean>,
    review: MutableState<NativeMcpReview?>, release: MutableState<Pair<NativeMcpReview, NativeContactChannelSnapshot>?>,
    editorInstance: MutableState<Long>, selectedTool: MutableState<McpTool?>, result: MutableState<String?>,
    expectedWorkspaceId: String, onSessionExpired: () -> Unit, api: ForwardslashApi,
    removal: MutableState<String?>, token: MutableState<String>, source: LifecycleOwner, event: Lifecycle.Event,
) {
    when (event) {
        Lifecycle.Event.ON_START -> {
            state.generation += 1
            state.visible = true
            state.fresh = false
            mcpConnectionScreenLoad(state, scope, queued, review, release, editorInstance, selectedTool, result, expectedWorkspaceId, onSessionExpired, api)
        }
        Lifecycle.Event.ON_STOP -> {
            state.generation += 1
            state.visible = false
            state.fresh = false
            state.verification = null
            state.evidence = null
            clearPresentations(review, release, removal, editorInstance, selectedTool, result, token)
        }
        else -> Unit
    }
}
