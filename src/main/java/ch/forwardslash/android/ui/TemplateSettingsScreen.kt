/*
 * Renders the workspace's template and snippet library and drives its load, draft editing, review
 * and write flows. Server data and the shared flags (visible, loading, busy, fresh, authorized,
 * pending) live in TemplateSettingsState. The composable itself keeps the open review, the reset
 * confirmation and a reload counter. Lifecycle events and the reload counter trigger load, while
 * user actions go through openDraft, previewSaved and write. Each of these checks the same flags
 * before it launches a coroutine on the screen's scope. A change is sent only after a
 * NativeTemplateReview is created and then confirmed under the same visibilityGeneration, and
 * state.pending holds the sent command, which keeps editing and new reviews disabled until it is
 * replayed or reset.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.findViewTreeLifecycleOwner
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeTemplateCommand
import ch.forwardslash.android.data.NativeTemplateDraft
import ch.forwardslash.android.data.NativeTemplateItem
import ch.forwardslash.android.data.NativeTemplatePreview
import ch.forwardslash.android.data.NativeTemplateReview
import ch.forwardslash.android.data.canConfirmNativeTemplateCommand
import ch.forwardslash.android.data.filterNativeTemplateLibrary
import ch.forwardslash.android.data.newNativeTemplateDraft
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Most buttons and fields repeat the state flags in their enabled condition, and the handlers
 * below check them again before acting, so a click that lands on a stale frame is ignored instead
 * of starting a second request.
 */
@Composable
fun TemplateSettingsScreen(
    api: ForwardslashApi,
    workspaceId: String,
    state: TemplateSettingsState,
    onSessionExpired: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Coroutines launched here by load, write and previewSaved belong to this composition and are
    // cancelled when the screen leaves it.
    val scope = rememberCoroutineScope()
    // This can be null. In that case no observer is registered, and only the LaunchedEffect load
    // below runs.
    val lifecycleOwner = LocalView.current.findViewTreeLifecycleOwner()
    // The open review is held in the composition, not in TemplateSettingsState, so it is lost when
    // the screen leaves composition.
    val review = remember { mutableStateOf<NativeTemplateReview?>(null) }
    val confirmPending = remember { mutableStateOf(false) }
    // Incrementing this counter restarts the LaunchedEffect keyed on it, which forces a fresh
    // load.
    val reloadEpoch = remember { mutableStateOf(0) }
    // Visible is set before any load runs, so the initial load started by the LaunchedEffect below
    // passes load's visibility guard.
    DisposableEffect(lifecycleOwner, state) {
        state.visible = true
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // An observer added to a lifecycle that is already started receives ON_START at
                // once, so load can be called both here and by the LaunchedEffect; the second call
                // is dropped by the loading guard.
                Lifecycle.Event.ON_START -> {
                    state.visible = true
                    loadTemplateSettings(state, scope, review, onSessionExpired, workspaceId, api, confirmPending)
                }
                // Bumping visibilityGeneration makes every review created before the stop
                // unconfirmable. The review dialog's button requires the review's generation to
                // match, and write rechecks it.
                Lifecycle.Event.ON_STOP, Lifecycle.Event.ON_DESTROY -> {
                    state.visibilityGeneration++
                    state.visible = false
                    state.fresh = false
                    state.authorized = false
                    state.preview = null
                    state.reviewed = null
                    review.value = null
                    confirmPending.value = false
                }
                else -> Unit
            }
        }
        // Registration happens only when a lifecycle owner was found.
        lifecycleOwner?.lifecycle?.addObserver(observer)
        onDispose {
            lifecycleOwner?.lifecycle?.removeObserver(observer)
        }
    }
    // This is the only caller that passes z = true. It runs on first composition, when the api or
    // workspace changes, and after a pending reset bumps reloadEpoch.
    LaunchedEffect(api, workspaceId, reloadEpoch.value) {
        templateSettingsScreenLoad(state, scope, review, onSessionExpired, workspaceId, api, confirmPending, z = true)
    }
    // This combined gate enables editing and reviewing only when the state is marked fresh and
    // authorized, nothing is loading or writing, and no command is pending.
    val fresh = state.fresh && state.authorized && !state.loading && !state.busy && state.pending == null
    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
            Text("Templates & snippets", style = MaterialTheme.typography.headlineSmall)
            // Refresh calls load with z left false. It is disabled while a load or write is
            // running.
            TextButton(
                onClick = { loadTemplateSettings(state, scope, review, onSessionExpired, workspaceId, api, confirmPending) },
                enabled = !state.loading && !state.busy,
            ) { Text("Refresh") }
        }
        Text(
            "Save reusable email, SMS and snippet text. Saving or previewing does not send a message. " +
                "Template deletion archives it; snippet deletion permanently removes it.",
        )
        // The bar shows during both loads and writes or previews.
        if (state.loading || state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Errors are shown with the flag set to true; notices use the default.
        state.error?.let { FsBanner(it, true) }
        state.notice?.let { FsBanner(it) }
        // While a command is pending, fresh is false, so this card offers the only ways forward:
        // sending the pending command again or clearing it after confirmation.
        state.pending?.let { pending ->
            FsCard {
                Text(
                    if (pending.action == "delete") "Destructive submission pending" else "Submission pending",
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    "Review is unavailable until the server-approved result is visible. " +
                        "Use the same request only after safe recovery or the current snapshot.",
                )
                // Write replays a pending command only if it equals the pending one and its
                // canReplay is true. This button mirrors that rule in its enabled condition.
                Button(
                    onClick = {
                        write(state, scope, review, onSessionExpired, workspaceId, api, reloadEpoch, pending)
                    },
                    enabled = api.hasSession() && !state.busy && pending.getCanReplay(),
                ) { Text("Replay same request") }
                // This one sends the pending command only after a fresh read of the library.
                Button(
                    onClick = {
                        write(state, scope, review, onSessionExpired, workspaceId, api, reloadEpoch, pending, snapshot = true)
                    },
                    enabled = api.hasSession() && !state.busy,
                ) { Text("Submit current snapshot") }
                // This button only opens the confirmation dialog further down; the actual reset
                // happens there.
                Button(
                    onClick = { confirmPending.value = true },
                    enabled = api.hasSession() && !state.busy,
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                ) { Text("Reset only after verification") }
            }
        }
        // When no draft is open, the elvis branch shows the buttons that start a new draft of each
        // kind.
        state.draft?.let { draft ->
            FsCard {
                TemplateSettingsColumnContent(draft, state, !state.busy && fresh, review, scope, api, onSessionExpired, workspaceId)
            }
        } ?: Row(verticalAlignment = Alignment.Top) {
            // Starting a new draft requires fresh, and openDraft rechecks the same flags.
            listOf("email", "sms", "snippet").forEach { kind ->
                TextButton(
                    onClick = { templateSettingsScreenOpenDraft(state, newNativeTemplateDraft(kind)) },
                    enabled = fresh,
                ) { Text(kind.replaceFirstChar { it.uppercase() }) }
            }
        }
        // The preview is filled by previewSaved's coroutine and cleared by loads, writes, new
        // drafts and stops.
        state.preview?.let { preview -> FsCard { PreviewCard(preview) } }
        // Search and the kind filter only change local filtering, so they stay enabled during
        // loads and writes.
        OutlinedTextField(
            state.query,
            { state.query = it },
            label = { Text("Search saved titles and content") },
            modifier = Modifier.fillMaxWidth(),
        )
        Row(verticalAlignment = Alignment.Top) {
            listOf("all", "email", "sms", "snippet").forEach { kind ->
                FilterChip(
                    state.kind == kind,
                    { state.kind = kind },
                    label = { Text(kind.replaceFirstChar { it.uppercase() }) },
                    modifier = Modifier.padding(end = 4.dp),
                )
            }
        }
        // Null items means nothing has loaded yet, and orEmpty then renders an empty list.
        val items = filterNativeTemplateLibrary(state.items.orEmpty(), state.kind, state.query)
        // The empty message appears only after a load, so an unloaded library shows nothing
        // instead of "no match".
        if (state.items != null && items.isEmpty()) Text("No matching library content.")
        items.forEach { item ->
            FsCard {
                TemplateSettingsItemContent(
                    item, state, api.hasSession() && !state.busy && !state.loading && fresh, state.draft,
                    scope, api, onSessionExpired, workspaceId, review,
                )
            }
        }
        // The footer is static text and does not reflect state.
        Text("Requests and drafts stay in memory for this signed-in workspace while navigating. Process-death recovery and device editing remain unverified.")
    }
    // The dialog cannot be dismissed while a write is running, and its confirm button requires the
    // review's generation to still match.
    review.value?.let { target ->
        AlertDialog(
            onDismissRequest = { if (!state.busy) review.value = null },
            confirmButton = {
                Button(
                    onClick = {
                        if (!canConfirmNativeTemplateCommand(
                                review.value,
                                state.items,
                                api.hasSession(),
                                state.busy,
                                state.visible,
                                state.visibilityGeneration,
                            )
                        ) {
                            // The check is repeated with live values at click time, because the
                            // enabled state may come from an older frame.
                            review.value = null
                            state.error = "Refresh and review the current saved content before changing it."
                            return@Button
                        }
                        write(
                            state, scope, review, onSessionExpired, workspaceId, api, reloadEpoch,
                            target.command, target.generation,
                        )
                    },
                    enabled = api.hasSession() &&
                        !state.busy &&
                        fresh &&
                        state.visibilityGeneration == target.generation,
                ) { Text(if (target.command.action == "create") "Create" else "Save") }
            },
            dismissButton = {
                TextButton(
                    onClick = { review.value = null },
                    enabled = !state.busy,
                ) { Text("Cancel") }
            },
            title = { Text("Review generation ${target.generation}") },
            text = { Text(templateActionDescription(target.command)) },
        )
    }
    // The dialog also requires a pending command, so it disappears if pending is cleared while
    // confirmPending is still true.
    if (confirmPending.value && state.pending != null) {
        AlertDialog(
            onDismissRequest = { if (!state.busy) confirmPending.value = false },
            confirmButton = {
                Button(
                    onClick = {
                        state.pending = null
                        state.error = null
                        state.notice = null
                        state.reviewed = null
                        confirmPending.value = false
                        reloadEpoch.value++
                    },
                    enabled = !state.busy,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error,
                    ),
                ) { Text("Reset pending operation") }
            },
            dismissButton = {
                ReleaseCancelButton(state, confirmPending)
            },
            title = { Text("Reset only after external verification") },
            text = {
                Text(
                    "This clears the automatic safety guard even though this browser has not " +
                        "proved the original content was unchanged. Use it only after checking " +
                        "the current saved library or if the record was deleted.",
                )
            },
        )
    }
}

/**
 * Load starts a reload of the library. It returns at once unless the screen is visible and idle.
 * Flags are changed synchronously before the coroutine starts, so a second call in the same frame
 * is rejected.
 */
internal fun templateSettingsScreenLoad(
    state: TemplateSettingsState,
    scope: CoroutineScope,
    review: MutableState<NativeTemplateReview?>,
    onSessionExpired: () -> Unit,
    workspaceId: String,
    api: ForwardslashApi,
    confirmPending: MutableState<Boolean>,
    z: Boolean = false,
) {
    if (!state.visible || state.loading || state.busy) return
    // The pending command and generation are captured before launch, so loadSettings works against
    // the values that existed when the load began.
    val pending = state.pending
    val generation = state.visibilityGeneration
    state.loading = true
    // Clearing fresh and authorized disables editing until loadSettings marks the new data usable.
    state.fresh = false
    state.authorized = false
    state.reviewed = null
    state.error = null
    // Any open review is dropped because the content it was built against is being replaced.
    review.value = null
    scope.launch {
        loadTemplateLibrary(
            workspaceId = workspaceId,
            api = api,
            state = state,
            reviewHold = z,
            held = pending,
            releaseOpen = confirmPending,
            generation = generation,
            onSessionExpired = onSessionExpired,
        )
    }
}

/**
 * Write sends a reviewed command, or replays the pending one, or with snapshot sends the pending
 * one against the current library. Generation is the review's stamp from the dialog and is null
 * for both sends from the pending card.
 */
private fun write(
    state: TemplateSettingsState,
    scope: CoroutineScope,
    review: MutableState<NativeTemplateReview?>,
    onSessionExpired: () -> Unit,
    workspaceId: String,
    api: ForwardslashApi,
    reloadEpoch: MutableState<Int>,
    command: NativeTemplateCommand,
    generation: Long? = null,
    snapshot: Boolean = false,
) {
    val pending = state.pending
    // A pending command may only be sent unchanged, and replayed only when it can be; a new one
    // needs a matching, current review.
    if (!state.visible || state.loading || state.busy || pending != null && (pending != command || !snapshot && !command.getCanReplay())) return
    // A new command must be the one under review, with an unchanged generation, and must still
    // pass canConfirmNativeTemplateCommand.
    if (pending == null) {
        val form = review.value
        // Equality is structural, so any difference from the reviewed command stops the write.
        if (form?.command != command) {
            review.value = null
            state.error = "Refresh and review the current saved content before changing it."
            return
        }
        // Busy is passed as false because it was already rejected above. Permission here is fresh
        // and authorized rather than the api check used in the dialog.
        if (
            review.value?.generation != generation ||
            !canConfirmNativeTemplateCommand(
                review.value,
                state.items,
                state.fresh && state.authorized,
                false,
                state.visible,
                state.visibilityGeneration,
            )
        ) {
            review.value = null
            state.error = "Refresh and review the current saved content before changing it."
            return
        }
    }
    // The command is recorded as pending before the request starts, so the pending card shows and
    // editing stays disabled until it is replayed or reset.
    state.pending = command
    state.reviewed = null
    state.busy = true
    state.fresh = false
    state.error = null
    state.notice = null
    state.preview = null
    review.value = null
    // The generation at launch time goes to writeSettings. The pending value passed with it is the
    // one from before this call: null for a new command or a snapshot send, or the same command
    // when replaying.
    val generation = state.visibilityGeneration
    scope.launch {
        TemplateSettingsWriteAction(
            onSessionExpired,
            state,
            generation,
            workspaceId,
            pending.takeUnless { snapshot },
            command,
            api,
            reloadEpoch,
        ).run()
    }
}

/**
 * Opening a draft requires fresh, authorized, idle and no pending command, because edits would
 * otherwise build on content that may change.
 */
internal fun templateSettingsScreenOpenDraft(state: TemplateSettingsState, draft: NativeTemplateDraft) {
    if (!state.fresh || !state.authorized || state.pending != null || state.busy || state.loading) return
    state.draft = draft
    // The cursor starts at the end of the existing body.
    state.bodyValue = TextFieldValue(draft.body, TextRange(draft.body.length))
    state.preview = null
    state.error = null
}

/**
 * previewSaved requests a server merge preview for a saved template. It sets busy so that no
 * write, load or second preview can start while it runs.
 */
internal fun templateSettingsScreenPreviewSaved(
    state: TemplateSettingsState,
    scope: CoroutineScope,
    onSessionExpired: () -> Unit,
    workspaceId: String,
    api: ForwardslashApi,
    item: NativeTemplateItem,
) {
    // Only template items can be previewed, and only against fresh, authorized, idle state with
    // nothing pending.
    if (!state.visible || item.source != "template" || state.pending != null || !state.fresh || !state.authorized ||
        state.loading || state.busy
    ) {
        return
    }
    state.busy = true
    state.preview = null
    state.error = null
    // The generation is captured so previewSavedSettings gets the visibility generation from
    // before any later stop.
    val generation = state.visibilityGeneration
    scope.launch {
        previewSaved(onSessionExpired, state, generation, workspaceId, item, api)
    }
}

@Composable
private fun PreviewCard(preview: NativeTemplatePreview) {
    Text("Server merge preview", fontWeight = FontWeight.SemiBold)
    Text(preview.subject)
    Text(preview.body)
}

/** The sentence a review dialog shows for a library command. */
internal fun templateActionDescription(command: NativeTemplateCommand): String {
    val title = command.original?.title
    return when (command.action) {
        "create" -> "Create this ${command.kind} in the saved library."
        "update" -> "Save the changed fields of $title."
        else -> if (command.source == "template") "Archive $title." else "Permanently delete $title."
    }
}
