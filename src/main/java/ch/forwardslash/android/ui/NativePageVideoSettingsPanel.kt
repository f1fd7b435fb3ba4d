/*
 * Shows a dialog that edits a Page Video's on/off flags in a private draft, then stages and
 * publishes the change in two steps through the native page write API. Each composition first
 * checks that the panel is still current, that the actor matches the draft's actor, and that the
 * target row appears once with the same creation time. If any check fails, nothing is drawn. Save
 * prepares a write lease from the draft's save plan and stores it as staged, which turns the
 * dialog into a review view, and Publish then sends that lease. The revision and source captured
 * at composition are re-checked in every click handler, so stale clicks do nothing, and an
 * abandoned staged lease is always handed to neverSent.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NATIVE_PAGE_VIDEO_FLAGS
import ch.forwardslash.android.data.NativePagePresentation
import ch.forwardslash.android.data.NativePageSlideSnapshot
import ch.forwardslash.android.data.NativePageVideoDraft
import ch.forwardslash.android.data.NativePageWriteLease
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun NativePageVideoSettingsPanel(
    api: ForwardslashApi,
    presentation: NativePagePresentation,
    draft: NativePageVideoDraft,
    source: () -> NativePageSlideSnapshot?,
    active: () -> Boolean,
    writable: () -> Boolean,
    onClose: () -> Unit,
    onChanged: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Keyed by draft id and cleared on dispose, so coroutines that finish after the dialog is gone
    // do not write an error message.
    val mounted = remember(draft.id) { mutableStateOf(true) }
    // Mirrors draft.revision in Compose state so that an accepted flag change triggers
    // recomposition, and renderedRevision snapshots it for the handlers.
    val revision = remember(draft.id) { mutableStateOf(draft.revision) }
    // A non-null lease means review mode, and it makes editable() false.
    val staged = remember(draft.id) { mutableStateOf<NativePageWriteLease?>(null) }
    // Holds "publish" or "save" while a coroutine runs, and any non-null value counts as busy.
    val pending = remember(draft.id) { mutableStateOf<String?>(null) }
    val message = remember(draft.id) { mutableStateOf<String?>(null) }
    // Handlers built in an earlier composition read these holders, so they call the newest lambdas
    // rather than the ones captured when they were created.
    val latestActive = rememberUpdatedState(active)
    val latestWritable = rememberUpdatedState(writable)
    val latestSource = rememberUpdatedState(source)
    // Captured for this composition, so current() can detect when access or surface has changed
    // since the dialog was drawn.
    val access = api.nativePageWrites.access(presentation)
    val surface = api.nativePageWrites.surface(presentation)
    val renderedRevision = revision.value
    val renderedSource = source()
    val busy = pending.value != null

    // When the draft id changes or the panel leaves composition, any staged lease is released as
    // never sent.
    DisposableEffect(draft.id) {
        onDispose {
            mounted.value = false
            staged.value?.let { api.nativePageWrites.neverSent(it) }
        }
    }

    // The panel is still shown for the same write owner, access and surface it was opened with.
    fun current(): Boolean = mounted.value &&
        draft.lifetime.invoke() &&
        latestActive.value.invoke() &&
        api.nativePageWrites.current(presentation) &&
        api.nativePageWrites.access(presentation) == access &&
        api.nativePageWrites.surface(presentation) == surface

    // A click counts only if nothing has moved since this frame was drawn. For example, if one
    // flag click raised draft.revision from 3 to 4 before recomposition, renderedRevision is still
    // 3, so a second quick click is ignored.
    fun rendered(): Boolean {
        if (!current() || revision.value != renderedRevision || draft.revision != renderedRevision) return false
        val latest = latestSource.value.invoke()
        return latest?.baseline == renderedSource?.baseline
    }

    // Editing needs write permission, a draft whose baseline matches the latest source baseline,
    // and no staged lease.
    fun editable(): Boolean = latestWritable.value.invoke() &&
        latestSource.value.invoke()?.baseline == draft.snapshot.baseline &&
        staged.value == null

    // Returning here draws no dialog at all, and onClose is not called.
    if (!current()) return
    if (api.nativePageWrites.actor(presentation)?.actorId != draft.snapshot.actorId) return
    // The target row must appear exactly once in the rendered source with the same creation time.
    val createdAt = renderedSource?.rows?.singleOrNull { it.id == draft.target.id }?.createdAt
    // A missing or duplicated row yields a null createdAt, which hides the panel whenever the
    // target has a creation time.
    if (createdAt != draft.target.createdAt) return

    // Captured once per composition, so the title, body and buttons all agree on whether this is
    // the edit view or the review view.
    val command = staged.value
    AlertDialog(
        onDismissRequest = {
            if (rendered() && !busy) {
                // Dismissing from review mode releases the staged lease before closing.
                if (command != null) {
                    staged.value = null
                    api.nativePageWrites.neverSent(command)
                }
                onClose()
            }
        },
        title = {
            Text(if (command == null) "Video settings" else "Save original Video settings?")
        },
        text = {
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = 500.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    "Changes to a published Page can affect visitors immediately. " +
                        "These settings save configuration; this editor does not play or preview media.",
                )
                if (command == null) {
                    if (!editable()) {
                        FsBanner(
                            "This private draft belongs to an older source. Restore the exact original source or discard it after a fresh same-creation read.",
                        )
                    }
                    val config = draft.config
                    // Any flag other than autoplay and controls is labelled Personal slot.
                    for (flag in NATIVE_PAGE_VIDEO_FLAGS) {
                        Text(
                            when (flag) {
                                "autoplay" -> "Autoplay"
                                "controls" -> "Player controls"
                                else -> "Personal slot"
                            },
                        )
                        // An absent flag is shown as unset rather than as false.
                        Text(
                            if (config.has(flag)) "Saved choice: " + config.getBoolean(flag)
                            else "Unset: the visitor player uses its existing default.",
                        )
                        Row {
                            for (value in listOf(false, true)) {
                                TextButton(
                                    enabled = !busy && editable(),
                                    onClick = {
                                        if (rendered() && !busy && editable() &&
                                            draft.set(flag, value, renderedRevision)
                                        ) {
                                            // Copying the new revision into state recomposes the
                                            // dialog and clears an earlier error.
                                            revision.value = draft.revision
                                            message.value = null
                                        }
                                    },
                                ) { Text(if (value) "On" else "Off") }
                            }
                        }
                    }
                    Text(
                        "Only changed flags are sent. Unsupported rich text, custom residue or URL shapes remain read-only; stored source is never normalized to enable editing.",
                    )
                    // Discarding is offered only while the write API reports no summary for this
                    // presentation.
                    TextButton(
                        enabled = !busy && api.nativePageWrites.summary(presentation) == null,
                        onClick = {
                            if (rendered() && !busy) {
                                // The latest source, not the one drawn, goes to discardVideo, and
                                // the dialog closes only when the discard succeeds.
                                val latest = latestSource.value.invoke()
                                if (latest != null &&
                                    api.nativePageWorkspace.discardVideo(presentation, draft, renderedRevision, latest)
                                ) {
                                    onClose()
                                }
                            }
                        },
                    ) { Text("Discard saved video edit") }
                } else {
                    // In review mode, the staged lease's own review lines replace the flag editor.
                    command.reviewLines.forEach { line -> Text(line) }
                    Text(
                        "Saving may repair incoming form or booking buttons. The timestamp protects this section, " +
                            "not the entire Page. An uncertain request keeps its exact original body and key.",
                    )
                }
                message.value?.let { FsBanner(it, isError = true) }
                if (busy) LinearProgressIndicator()
            }
        },
        confirmButton = {
            TextButton(enabled = !busy, onClick = {
                if (busy) return@TextButton
                if (!rendered()) {
                    // A stale click closes the dialog instead of saving or publishing state the
                    // user did not see.
                    onClose()
                    return@TextButton
                }
                when {
                    command != null -> {
                        pending.value = "publish"
                        scope.launch {
                            try {
                                // onChanged fires only if the request succeeded and the frame is
                                // still current afterwards.
                                val still = api.captureNativePageWriteGuard(presentation)
                                val response = withContext(Dispatchers.IO) {
                                    api.nativePageWorkspace.execute(presentation, command, false, still)
                                }
                                staged.value = null
                                if (!response.isSuccess) error(response.message ?: "The video settings request was not confirmed.")
                                if (rendered()) onChanged()
                            } catch (failure: Exception) {
                                // Errors are shown only while mounted, and a failure with no
                                // message gets a generic text.
                                if (mounted.value) {
                                    message.value = failure.message ?: "No publishing allowance is available"
                                }
                            } finally {
                                // Runs on success or failure, so the buttons become enabled again.
                                pending.value = null
                            }
                        }
                    }
                    // In the edit view, a draft that is no longer editable makes Save just close
                    // the dialog.
                    !editable() -> onClose()
                    else -> {
                        pending.value = "save"
                        scope.launch {
                            try {
                                // The command is captured from the draft at the rendered revision and
                                // staged as a lease.
                                val prepared = draft.capture(draft.revision)?.let { api.nativePageWorkspace.stageVideo(presentation, it) }
                                    ?: error("Read the original Page before reviewing these video settings.")
                                // State may have changed during suspension, so the prepared lease
                                // is kept only if the frame is still current and editable.
                                // Otherwise it is released as never sent.
                                if (rendered() && editable()) {
                                    staged.value = prepared
                                } else {
                                    api.nativePageWrites.neverSent(prepared)
                                }
                            } catch (failure: Exception) {
                                if (mounted.value) message.value = failure.message
                                    ?: "Only changed settings can be saved"
                            } finally {
                                pending.value = null
                            }
                        }
                    }
                }
            }) { Text(if (command == null) "Save" else "Publish") }
        },
        dismissButton = {
            TextButton(enabled = !busy, onClick = {
                if (rendered() && !busy) {
                    // Cancelling from review mode releases the staged lease so that it is never
                    // published.
                    if (command != null) {
                        staged.value = null
                        api.nativePageWrites.neverSent(command)
                    }
                    onClose()
                }
            }) { Text("Cancel") }
        },
    )
}
