/*
 * Shows a dialog for choosing a theme preset and brand-colour option for a native Page draft, then
 * turning that choice into a write lease and sending it. The user edits the draft, which bumps a
 * local revision. Review compiles the draft into a lease held in `staged`. Send clears `staged`,
 * calls `send` in a coroutine, then saves the result through the workspace. All state is
 * remembered per `draft.id`, and every callback first checks `rendered()`, so a click from an
 * outdated frame does nothing.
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
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativePagePresentation
import ch.forwardslash.android.data.NativePageSlideSnapshot
import ch.forwardslash.android.data.NativePageThemeDraft
import ch.forwardslash.android.data.NATIVE_PAGE_THEME_IDS
import ch.forwardslash.android.data.NativePageWriteLease
import ch.forwardslash.android.data.sameNativePageCreation

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun NativePageThemePanel(
    api: ForwardslashApi,
    presentation: NativePagePresentation,
    draft: NativePageThemeDraft,
    source: () -> NativePageSlideSnapshot?,
    active: () -> Boolean,
    writable: () -> Boolean,
    onClose: () -> Unit,
    onChanged: () -> Unit,
) {
    // Coroutines launched here belong to this composition and are cancelled when the panel leaves
    // it.
    val scope = rememberCoroutineScope()
    // Keyed on `draft.id`, so switching drafts resets all panel state. `mounted` goes false on
    // disposal, which makes `current()` fail for any work that is still in flight.
    val mounted = remember(draft.id) { mutableStateOf(true) }
    // Holds a copy of `draft.revision`. After each successful select or keep it is written, so
    // this state changes and the frame recomposes with a newer `renderedRevision`.
    val revision = remember(draft.id) { mutableStateOf(draft.revision) }
    // A null lease means editing mode; a non-null lease means review mode, showing the lease's
    // review lines and a Send button.
    val staged = remember(draft.id) { mutableStateOf<NativePageWriteLease?>(null) }
    // Holds the progress text while a send runs. A non-null value makes the panel busy.
    val pending = remember(draft.id) { mutableStateOf<String?>(null) }
    val message = remember(draft.id) { mutableStateOf<String?>(null) }
    // Callbacks that run after composition read the newest lambdas passed in, not the ones
    // captured the first time.
    val latestActive by rememberUpdatedState(active)
    val latestWritable by rememberUpdatedState(writable)
    val latestSource by rememberUpdatedState(source)
    // Access and surface are captured at composition. `current()` compares them with fresh values,
    // so a change in either makes this frame stale.
    val access = api.nativePageWrites.access(presentation)
    val surface = api.nativePageWrites.surface(presentation)
    // Revision, source snapshot and staged lease as seen by this frame. For example, if a frame
    // was composed at revision 3 and a select moved the draft to 4, that frame's later clicks fail
    // `rendered()`.
    val renderedRevision = revision.value
    val snapshot = source()
    val renderedCommand = staged.value

    // True only while the panel is mounted, the draft is alive, the caller is active and the
    // writes are current. Access and surface must equal the captured ones. The actor and workspace
    // must match the draft snapshot, and the server original must be the same creation as the
    // snapshot's original.
    fun current(): Boolean =
        mounted.value && draft.lifetime() && latestActive() &&
            api.nativePageWrites.current(presentation) &&
            api.nativePageWrites.access(presentation) == access &&
            api.nativePageWrites.surface(presentation) == surface &&
            api.nativePageWrites.actor(presentation)?.actorId == draft.snapshot.actorId &&
            api.nativePageWrites.actor(presentation)?.workspaceId == draft.snapshot.original.workspaceId &&
            sameNativePageCreation(api.nativePageWrites.original(presentation, draft.snapshot.original.id), draft.snapshot.original)

    // True only while nothing has changed since this frame was composed.
    fun rendered(): Boolean =
        current() && revision.value == renderedRevision && draft.revision == renderedRevision &&
            staged.value === renderedCommand && latestSource()?.baseline == snapshot?.baseline

    // Edits are allowed only when writable, when the latest source has the baseline the draft was
    // built from, when no lease is staged and when the writes report no summary.
    fun editable(): Boolean =
        latestWritable() && latestSource()?.baseline == draft.snapshot.baseline &&
            staged.value == null && api.nativePageWrites.summary(presentation) == null

    // When the panel leaves composition or the draft changes, marks it unmounted and passes any
    // still-staged lease to `neverSent` before clearing it.
    DisposableEffect(draft.id) {
        onDispose {
            mounted.value = false
            staged.value?.let(api.nativePageWrites::neverSent)
            staged.value = null
        }
    }
    // A stale panel renders nothing at all.
    if (!current()) return

    // Read once per composition. The callbacks below use this frame's value.
    val busy = pending.value != null
    AlertDialog(
        onDismissRequest = {
            if (rendered() && !busy) {
                // An outside dismiss passes any staged lease to `neverSent` and closes, but only
                // from an up-to-date, idle frame.
                staged.value?.let(api.nativePageWrites::neverSent)
                staged.value = null
                onClose()
            }
        },
        title = {
            Text(
                if (staged.value == null) "Page theme" else "Apply original theme request?",
            )
        },
        confirmButton = {
            val lease = staged.value
            TextButton(
                onClick = {
                    if (!rendered() || busy) return@TextButton
                    if (lease == null) {
                        // Captures against the rendered revision and stages the command. Staging
                        // counts only when a lease comes back while none is staged; otherwise the
                        // unsupported-theme message appears.
                        val value = draft.capture(renderedRevision)?.let { api.nativePageWorkspace.stageTheme(presentation, it) }
                        if (value != null && staged.value == null) {
                            staged.value = value
                            message.value = null
                        } else {
                            message.value = "Choose a replacement for the unsupported theme."
                        }
                        // Review only stages the lease. Sending needs a second click after the
                        // next frame shows the lease.
                        return@TextButton
                    }
                    if (staged.value !== lease) return@TextButton
                    staged.value = null
                    pending.value = "Applying theme..."
                    val still = api.captureNativePageWriteGuard(presentation)
                    scope.launch {
                        // `staged` was already cleared, so this lease is no longer held by the
                        // panel. Any exception thrown by `execute` goes to `onFailure`.
                        runCatching { withContext(Dispatchers.IO) { api.nativePageWorkspace.execute(presentation, lease, false, still) } }
                            .onSuccess { response ->
                                // `onChanged` runs only when the request succeeded while the panel
                                // stayed current.
                                if (still() && response.isSuccess) onChanged()
                                else if (still()) message.value = response.message ?: "The theme request was not confirmed."
                            }
                            .onFailure {
                                // A failure is shown only if the frame is still current, which
                                // avoids writing into a replaced panel.
                                if (still()) message.value = it.message
                            }
                        pending.value = null
                    }
                },
                enabled = !busy && (lease != null || editable()),
            ) { Text(if (lease == null) "Review" else "Send") }
        },
        dismissButton = {
            TextButton(
                onClick = {
                    if (rendered() && !busy) {
                        staged.value?.let(api.nativePageWrites::neverSent)
                        staged.value = null
                        onClose()
                    }
                },
                enabled = !busy,
            ) { Text("Close") }
        },
        text = {
            val lease = staged.value
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = 550.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    "Applying a theme can immediately affect a published Page. Preset videos are saved metadata; this chooser does not load or play them.",
                )
                // Editing controls appear only when no lease is staged; otherwise the staged
                // lease's review text is shown.
                if (lease == null) {
                    // The banner appears when the source baseline moved or a write summary exists,
                    // which also disables the controls below.
                    if (!editable()) FsBanner(
                        "This private choice belongs to an older source. Refresh its exact source before restoring, or discard the choice after a fresh same-creation read.",
                    )
                    // Offers the preset ids. A choice applies only if `draft.select` accepts it
                    // against this frame's revision.
                    PageChoice(
                        "Theme preset", draft.themeId, NATIVE_PAGE_THEME_IDS,
                        !busy && editable(),
                    ) { value ->
                        if (rendered() && !busy && editable() && draft.select(value, renderedRevision)) {
                            // Moves the state revision forward, so callbacks from the old frame
                            // are rejected until recomposition.
                            revision.value = draft.revision
                            message.value = null
                        }
                    }
                    Row {
                        // Follows the same guard-then-bump pattern as the preset choice, using
                        // `draft.keep`.
                        Checkbox(
                            checked = draft.keepBrandColour,
                            onCheckedChange = { value ->
                                if (rendered() && !busy && editable() && draft.keep(value, renderedRevision)) {
                                    revision.value = draft.revision
                                    message.value = null
                                }
                            },
                            enabled = !busy && editable(),
                        )
                        Text("Keep saved brand colour")
                    }
                    Text(
                        "Content, functional settings and author-owned backgrounds are preserved. " +
                            "Template backgrounds clear; a default hero gradient follows the theme. " +
                            "Applying the currently selected theme can still have these effects.",
                    )
                    // Unlike the other controls, this is enabled whenever idle with no write
                    // summary, even when the draft is not editable. It closes only if
                    // `discardTheme` returns true for this frame's revision and the latest source.
                    TextButton(
                        onClick = {
                            if (rendered() && !busy) {
                                val source = latestSource()
                                if (source != null && api.nativePageWorkspace.discardTheme(
                                        presentation, draft, renderedRevision, source,
                                    )
                                ) onClose()
                            }
                        },
                        enabled = !busy && api.nativePageWrites.summary(presentation) == null,
                    ) { Text("Use original theme") }
                } else {
                    // Shows the lease's own review text rather than the draft fields.
                    lease.reviewLines.forEach { Text(it) }
                    Text(
                        "This operation has no server revision precondition. Another editor can change the Page after review. Sent refusals keep the exact original request; local release does not roll back server work.",
                    )
                }
                // The message is cleared by a successful select, keep or review, and set by
                // failures.
                message.value?.let { FsBanner(it, true) }
                if (busy) LinearProgressIndicator()
            }
        },
    )
}
