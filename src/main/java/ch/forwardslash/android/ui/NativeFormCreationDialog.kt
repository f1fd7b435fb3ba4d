/*
 * Shows a Compose entry button and an AlertDialog for creating a Page and Form through a workspace
 * whose requests are guarded by a page-write interlock. The dialog gets a presentation handle from
 * the interlock and keys all its local state on it. It reloads through a LaunchedEffect whenever a
 * loadRequest counter changes. The user edits and stages a draft title, sends the staged command,
 * reads the original targets or releases local tracking. Every background call captures the
 * interlock surface first and keeps its result only if isCurrent still holds afterwards. Click
 * handlers check isRendered against the render snapshot they were composed with, and a shared busy
 * flag allows one operation at a time.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeFormCreationCommand
import ch.forwardslash.android.data.NativeFormCreationDraft
import ch.forwardslash.android.data.NativeFormCreationRead
import ch.forwardslash.android.data.NativeFormCreationWorkspace
import ch.forwardslash.android.data.NativePagePresentation
import ch.forwardslash.android.data.NativePageWriteInterlock
import ch.forwardslash.android.data.NativePageWriteRender
import ch.forwardslash.android.data.nativeFormCreationTitle

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows the resume button only while the workspace still holds an original request for this
 * workspace id. An interlock notification bumps version, which recomposes the entry and repeats
 * that check.
 */
@Composable
fun NativeFormCreationRetainedEntry(
    api: ForwardslashApi,
    workspaceId: String,
    onOpen: () -> Unit,
) {
    val writes = api.nativePageWrites
    val version = remember(api) { mutableStateOf(0L) }
    // Cleared on dispose so a late click cannot open the dialog.
    val open = remember(api, workspaceId) { booleanArrayOf(true) }

    DisposableEffect(api, workspaceId) {
        // A fresh object per effect run, so unlisten removes exactly this registration and no
        // other subscriber's.
        val subscriber = Any()
        writes.listen(subscriber) { version.value = version.value + 1L }
        NativeFormCreationRetainedEntryDisposable(open, writes, subscriber)
    }

    // Read so that interlock changes recompose the entry.
    version.value
    // Evaluated on every recomposition; because version.value was read just above, each listener
    // callback re-runs this check.
    if (api.nativeFormCreationWorkspace.hasOriginal(workspaceId)) {
        TextButton(
            onClick = {
                if (open[0]) onOpen()
            },
        ) { Text("Resume Page/Form creation") }
    }
}

/**
 * All local state below is remembered with presentation as key, so a new presentation starts with
 * empty drafts, results and notices and with busy cleared.
 */
@Composable
fun NativeFormCreationDialog(
    api: ForwardslashApi,
    workspaceId: String,
    onSessionExpired: () -> Unit,
    onDismiss: () -> Unit,
    onCreated: (String) -> Unit,
) {
    val workspace = api.nativeFormCreationWorkspace
    val writes = api.nativePageWrites
    // Obtained once per api and workspaceId; every interlock query and workspace call in this
    // dialog passes this handle.
    val presentation = remember(api, workspaceId) { writes.present(workspaceId) }
    val scope = rememberCoroutineScope()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val version = remember(presentation) { mutableStateOf(0L) }
    // Set false only in onDispose; coroutines check it before writing back, so work that finishes
    // after disposal leaves state untouched.
    val mounted = remember(presentation) { mutableStateOf(true) }
    // Becomes true only after a current load or read returns data while an actor exists; together
    // with the actor check it decides whether private content is drawn.
    val visible = remember(presentation) { mutableStateOf(false) }
    // Serializes the initial load, readOriginal and send; each sets it before starting and clears
    // it in finally only while still mounted on the same presentation.
    val busy = remember(presentation) { mutableStateOf(false) }
    // Counter that re-keys the load effect: ON_START, a successful Release and every finished send
    // increment it.
    val loadRequest = remember(presentation) { mutableStateOf(0L) }
    // The locally edited draft; when it differs from the workspace draft, the Restore and Discard
    // choices replace the editor.
    val editedDraft = remember(presentation) { mutableStateOf<NativeFormCreationDraft?>(null) }
    val result = remember(presentation) { mutableStateOf<NativeFormCreationRead?>(null) }
    val notice = remember(presentation) { mutableStateOf<String?>(null) }

    DisposableEffect(presentation, lifecycle) {
        val subscriber = Any()
        writes.listen(subscriber) { version.value = version.value + 1L }
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Clears every piece of private state and marks the presentation hidden, so
                // nothing stays composed while the screen is stopped.
                Lifecycle.Event.ON_STOP -> {
                    visible.value = false
                    editedDraft.value = null
                    result.value = null
                    notice.value = null
                    writes.visibility(presentation, false)
                }
                Lifecycle.Event.ON_START -> {
                    writes.visibility(presentation, true)
                    // addObserver replays events up to the current state, so an already started
                    // screen gets ON_START at once, and this increment triggers the first load.
                    loadRequest.value = loadRequest.value + 1L
                }
                else -> {}
            }
        }
        lifecycle.addObserver(observer)
        // Marking the dialog unmounted makes later isCurrent and isRendered checks fail, so
        // in-flight results and stale clicks are dropped.
        onDispose {
            writes.unlisten(subscriber)
            lifecycle.removeObserver(observer)
            writes.visibility(presentation, false)
            mounted.value = false
            visible.value = false
        }
    }

    // Read outside the effect so the counter becomes an effect key; each increment cancels the
    // previous load and starts a new one.
    val observedRequest = loadRequest.value
    LaunchedEffect(presentation, observedRequest) {
        // A request that arrives while busy waits until busy clears; send increments loadRequest
        // only after clearing busy, so its follow-up reload can pass this check.
        // The first load is ON_START's increment (addObserver replays it at once): a load for the
        // initial 0 would still be busy when that increment arrives and the increment's load would
        // have to wait for it.
        if (observedRequest > 0L) snapshotFlow { busy.value }.first { !it }
        if (observedRequest > 0L && !busy.value && mounted.value && writes.current(presentation)) {
            // Hides old content before the IO call, so nothing from an earlier load shows while
            // the new one runs.
            busy.value = true
            visible.value = false
            editedDraft.value = null
            result.value = null
            notice.value = null
            // The surface captured now must still match after the IO call; any change means the
            // result belongs to another surface and is ignored.
            val surface = writes.surface(presentation)
            try {
                val read = withContext(Dispatchers.IO) {
                    // The predicate lets resume check currency during the read as well as after
                    // it.
                    workspace.load(presentation, { isCurrent(writes, presentation, mounted, surface) })
                }
                if (isCurrent(writes, presentation, mounted, surface)) {
                    if (writes.failure(presentation) == 401) onSessionExpired()
                    // Visibility requires both a non-null read and a current actor; a null read
                    // leaves the dialog showing only its public text.
                    visible.value = read != null && writes.actor(presentation) != null
                    // A completed value of "released" only produces a notice; any other non-null
                    // value is passed to onCreated.
                    read?.completed?.let { completed ->
                        if (completed == "released") {
                            notice.value = "Local tracking ended. This does not establish whether creation succeeded."
                        } else {
                            onCreated(completed)
                        }
                    }
                }
            } finally {
                // Left unchanged once unmounted or if the presentation was replaced, since that
                // state is discarded anyway.
                if (mounted.value && writes.samePresentation(presentation)) busy.value = false
            }
        }
    }

    // Read so that interlock changes recompose the dialog.
    version.value
    // Snapshot for this composition; handlers capture it, and isRendered rejects clicks once a
    // newer render exists.
    val render = writes.render(presentation)
    val present = visible.value && writes.actor(presentation) != null
    // Command and draft are read only while present, so hidden private content is never fetched
    // into composition.
    val command = if (present) workspace.command(presentation) else null
    val draft = if (present) workspace.draft(presentation) else null
    // The phase decides the buttons: "captured" and "unknown" allow sending, "unknown" sets keep
    // and relabels the button "Retry creation", and "unknown" or "acknowledged" offer Read
    // original.
    val phase = render.summary?.phase
    AlertDialog(
        onDismissRequest = {
            if (isRendered(writes, render, mounted)) onDismiss()
        },
        confirmButton = {
            TextButton(
                onClick = {
                    send(
                        command,
                        workspace,
                        presentation,
                        writes,
                        scope,
                        render,
                        mounted,
                        busy,
                        result,
                        notice,
                        onSessionExpired,
                        visible,
                        loadRequest,
                        phase == "unknown",
                    )
                },
                enabled = command != null && !busy.value && (phase == "captured" || phase == "unknown"),
            ) { Text(if (phase == "unknown") "Retry creation" else "Create") }
        },
        dismissButton = {
            TextButton(
                onClick = {
                    if (isRendered(writes, render, mounted)) onDismiss()
                },
            ) { Text("Close") }
        },
        title = { Text("Create Page and Form") },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 550.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    "Creates a draft Page with the standard contact questions. Notifications are off. Edit questions after the actual created Form is read.",
                )
                if (!present) {
                    Text(
                        "Read current workspace authority to show private drafts or original requests.",
                    )
                }
                // A retained summary with no readable command means the request exists but its
                // contents are not shown here.
                if (render.summary != null && command == null) {
                    Text(
                        "An original Page/Form request is retained. Its private contents are hidden or belong to another workflow.",
                    )
                }
                if (command != null) {
                    Text(
                        "Original title: ${command.title}",
                    )
                    Text(
                        when (phase) {
                            "captured" -> "Review this exact title before creation."
                            "released" -> "Local release requires a separate original-source read."
                            "acknowledged" -> "Creation acknowledged. Read the exact returned Form and Page; no further POST is allowed."
                            else -> "Outcome unknown. Recovery retains this exact title and key; creation may have partially committed."
                        },
                    )
                    if (phase == "captured") {
                        // The handler also requires the workspace's command to be the same
                        // instance, so a click drawn for an older command cannot discard a newer
                        // one.
                        TextButton(
                            onClick = {
                                if (isRendered(writes, render, mounted) && workspace.command(presentation) === command) {
                                    workspace.discard(presentation, command)
                                }
                            },
                            enabled = !busy.value,
                        ) { Text("Discard") }
                    }
                    if (phase == "unknown" || phase == "acknowledged") {
                        TextButton(
                            onClick = {
                                readOriginal(
                                    writes,
                                    presentation,
                                    scope,
                                    render,
                                    mounted,
                                    busy,
                                    visible,
                                    result,
                                    notice,
                                    editedDraft,
                                    onSessionExpired,
                                    workspace,
                                )
                            },
                            enabled = !busy.value,
                        ) { Text("Read original") }
                    }
                    val observation = result.value
                    if (observation != null) {
                        val proof = writes.evidence(presentation)
                        // A stored read is drawn only while the interlock's evidence still equals
                        // its review; otherwise it stays in state but is hidden.
                        if (proof == observation.review) {
                            val ticket = observation.proof?.ticket
                            // The proof's ticket must also be current before any outcome text or
                            // Release button appears.
                            if (ticket != null && writes.current(ticket)) {
                                val context = observation.proof?.context
                                Text(
                                    if (context != null) {
                                        "Current Forms context: ${context.ids.size} of ${context.total}. No row or absence proves this request's outcome."
                                    } else {
                                        "Actual reads of both original returned targets completed. Missing targets do not establish creation failure."
                                    },
                                )
                                TextButton(
                                    onClick = {
                                        if (isRendered(writes, render, mounted) && result.value === observation && workspace.release(presentation, observation)) {
                                            result.value = null
                                            visible.value = false
                                            loadRequest.value = loadRequest.value + 1L
                                        }
                                    },
                                    enabled = !busy.value,
                                ) { Text("Release") }
                            }
                        }
                    }
                } else if (present && render.summary == null) {
                    // Restore copies the workspace draft into editedDraft, which makes this
                    // condition false and shows the editor instead.
                    if (draft != null && editedDraft.value != draft) {
                        Text(
                            "An unsent title is privately retained.",
                        )
                        TextButton(
                            onClick = {
                                if (isRendered(writes, render, mounted) && workspace.restore(presentation, draft)) editedDraft.value = draft
                            },
                        ) { Text("Restore") }
                        TextButton(
                            onClick = {
                                if (isRendered(writes, render, mounted) && workspace.discardDraft(presentation, draft)) {
                                    editedDraft.value = null
                                    // Forces a recomposition so the draft is re-read from the
                                    // workspace.
                                    version.value = version.value + 1L
                                }
                            },
                        ) { Text("Discard draft") }
                    } else {
                        // Captured at composition; edits are applied only while editedDraft still
                        // equals it, so input based on stale state is dropped.
                        val current = editedDraft.value
                        val draftText = current?.title ?: ""
                        OutlinedTextField(
                            value = draftText,
                            onValueChange = { next ->
                                if (isRendered(writes, render, mounted) && editedDraft.value == current) {
                                    // A null return means the edit was rejected; the field is
                                    // controlled, so its text stays unchanged.
                                    workspace.edit(presentation, current, next)?.let {
                                        editedDraft.value = it
                                        version.value = version.value + 1L
                                    }
                                }
                            },
                            label = { Text("Standard Page/Form title") },
                            singleLine = true,
                        )
                        Text(
                            "The title is trimmed once at review. Its normalized length must be 1–300 UTF16 characters.",
                        )
                        // Validity is decided by whether nativeFormCreationTitle throws on the
                        // title; with no edited draft yet, Stage stays disabled.
                        val valid = current != null && runCatching { nativeFormCreationTitle(current.title) }.isSuccess && !busy.value
                        TextButton(
                            onClick = {
                                if (isRendered(writes, render, mounted) && editedDraft.value == current && current != null) {
                                    // Staging moves the draft into a command; the version
                                    // increment recomposes so the summary and command branch can
                                    // appear.
                                    workspace.stage(presentation, current)
                                    version.value = version.value + 1L
                                }
                            },
                            enabled = valid,
                        ) { Text("Stage") }
                    }
                }
                if (present) {
                    // Notices are cleared on stop and before each operation, and are drawn only
                    // while present.
                    notice.value?.let { Text(it) }
                }
                Text(
                    "The receipt has no creation timestamps. First actual reads establish observed creations only; there is no atomic read-to-write guarantee.",
                )
            }
        },
    )
}

// True while the dialog is mounted and the interlock still reports the same surface.
private fun isCurrent(
    writes: NativePageWriteInterlock,
    presentation: NativePagePresentation,
    mounted: MutableState<Boolean>,
    surface: Long?,
): Boolean =
    mounted.value && writes.current(presentation) && writes.surface(presentation) == surface

// True while the dialog is mounted and the given render is still the current one.
private fun isRendered(
    writes: NativePageWriteInterlock,
    render: NativePageWriteRender,
    mounted: MutableState<Boolean>,
): Boolean =
    mounted.value && writes.current(render)

/**
 * Reads the original returned targets for an unknown or acknowledged request and stores the read
 * in result for the proof section.
 */
private fun readOriginal(
    writes: NativePageWriteInterlock,
    presentation: NativePagePresentation,
    scope: CoroutineScope,
    render: NativePageWriteRender,
    mounted: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    visible: MutableState<Boolean>,
    result: MutableState<NativeFormCreationRead?>,
    notice: MutableState<String?>,
    editedDraft: MutableState<NativeFormCreationDraft?>,
    onSessionExpired: () -> Unit,
    workspace: NativeFormCreationWorkspace,
) {
    // Ignored for a stale render or while another operation runs.
    if (!isRendered(writes, render, mounted) || busy.value) return
    busy.value = true
    // Hides content and clears earlier results before the read, as the load effect does.
    visible.value = false
    result.value = null
    notice.value = null
    editedDraft.value = null
    val surface = writes.surface(presentation)
    scope.launch {
        try {
            val read = withContext(Dispatchers.IO) {
                workspace.load(presentation, { isCurrent(writes, presentation, mounted, surface) }, review = true)
            }
            // Like the load path, the result is kept only if the same surface is still current; a
            // null read is stored too and leaves the dialog hidden.
            if (isCurrent(writes, presentation, mounted, surface)) {
                visible.value = read != null && writes.actor(presentation) != null
                result.value = read
                if (writes.failure(presentation) == 401) onSessionExpired()
            }
        } finally {
            if (mounted.value && writes.samePresentation(presentation)) busy.value = false
        }
    }
}

/**
 * Sends the staged command and then always requests a reload, so the dialog shows whatever phase
 * the workspace now records.
 */
private fun send(
    command: NativeFormCreationCommand?,
    workspace: NativeFormCreationWorkspace,
    presentation: NativePagePresentation,
    writes: NativePageWriteInterlock,
    scope: CoroutineScope,
    render: NativePageWriteRender,
    mounted: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    result: MutableState<NativeFormCreationRead?>,
    notice: MutableState<String?>,
    onSessionExpired: () -> Unit,
    visible: MutableState<Boolean>,
    loadRequest: MutableState<Long>,
    keep: Boolean,
) {
    // The identity check against the workspace's current command rejects a send composed for a
    // command that has since been replaced or discarded.
    if (command == null ||
        !isRendered(writes, render, mounted) ||
        busy.value ||
        workspace.command(presentation) !== command
    ) {
        return
    }
    busy.value = true
    result.value = null
    notice.value = null
    // Unlike readOriginal, visible is not cleared here, so content stays drawn while the send
    // runs.
    val surface = writes.surface(presentation)
    scope.launch {
        try {
            withContext(Dispatchers.IO) {
                workspace.execute(presentation, command, keep) { isCurrent(writes, presentation, mounted, surface) }
            }
            if (isCurrent(writes, presentation, mounted, surface)) {
                // After a current send the content is hidden until the reload triggered in finally
                // shows it again.
                visible.value = false
                if (writes.failure(presentation) == 401) onSessionExpired()
            }
        } finally {
            // busy is cleared before loadRequest is incremented, so the reload's busy check
            // passes; both happen even when the send's result was discarded.
            if (mounted.value && writes.samePresentation(presentation)) {
                busy.value = false
                loadRequest.value = loadRequest.value + 1L
            }
        }
    }
}
