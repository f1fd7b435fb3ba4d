/*
 * Shows a two-step dialog for adding a section to a native Page. In the first step the user picks
 * a kind and an anchor on a draft. In the second step the draft is captured and staged as a write
 * lease, and its review lines are shown. Confirming the review runs the lease through the
 * workspace on the IO dispatcher. Each click first checks that the composed dialog still matches
 * the live write state. Any lease still staged when the panel leaves composition is released
 * through neverSent.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import ch.forwardslash.android.data.NATIVE_PAGE_CREATION_KINDS
import ch.forwardslash.android.data.NativePagePresentation
import ch.forwardslash.android.data.NativePageSlideCreationDraft
import ch.forwardslash.android.data.NativePageWriteLease
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun NativePageSlideCreationPanel(
    api: ForwardslashApi,
    presentation: NativePagePresentation,
    draft: NativePageSlideCreationDraft,
    active: () -> Boolean,
    writable: () -> Boolean,
    onClose: () -> Unit,
    onChanged: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Keying these states on draft.instance resets them, staged lease included, whenever a
    // different draft is shown.
    val mounted = remember(draft.instance) { mutableStateOf(true) }
    val revision = remember(draft.instance) { mutableStateOf(draft.revision) }
    val staged = remember(draft.instance) { mutableStateOf<NativePageWriteLease?>(null) }
    val busy = remember(draft.instance) { mutableStateOf(false) }
    val error = remember(draft.instance) { mutableStateOf<String?>(null) }
    // Updated-state holders let the click handlers and the coroutine read the newest active and
    // writable lambdas, not the ones from an older composition.
    val latestActive = rememberUpdatedState(active)
    val latestWritable = rememberUpdatedState(writable)
    // Access and surface are taken at composition. current() compares them with fresh reads, so
    // any change to either makes every later click a no-op.
    val access = api.nativePageWrites.access(presentation)
    val surface = api.nativePageWrites.surface(presentation)
    // This is the revision the visible controls were drawn from. If the dialog was composed at
    // revision 3 and the draft has since moved to 4, rendered() is false and clicks are ignored
    // until recomposition.
    val renderRevision = revision.value
    fun current(): Boolean = mounted.value && latestActive.value() &&
        api.nativePageWrites.current(presentation) &&
        api.nativePageWrites.access(presentation) == access &&
        api.nativePageWrites.surface(presentation) == surface
    val lease = staged.value
    // True only while the dialog still shows the draft revision and staged request it was composed with.
    fun rendered(): Boolean = current() && draft.revision == renderRevision &&
        revision.value == renderRevision && staged.value === lease
    // Clearing mounted makes current() false, so an unfinished coroutine no longer writes busy. An
    // unsent staged lease is handed back through neverSent.
    DisposableEffect(draft.instance) {
        onDispose {
            mounted.value = false
            staged.value?.let { candidate -> api.nativePageWrites.neverSent(candidate) }
        }
    }
    // When the write context is stale, nothing is drawn.
    if (!current()) return

    val actor = api.nativePageWrites.actor(presentation)
    // The dialog appears only for the actor the draft snapshot was taken for; a null actor hides
    // it too.
    if (actor?.actorId != draft.snapshot.actorId) return
    // Closing is refused while a request runs, and an unsent lease is released before onClose.
    val revisionClosed = fun() {
        if (rendered() && !busy.value) {
            lease?.let { candidate ->
                api.nativePageWrites.neverSent(candidate)
                staged.value = null
            }
            onClose()
        }
    }
    val confirmCapture = fun() {
        if (!rendered() || busy.value) return
        if (lease != null) {
            // The lease must still be the held one by identity, and its summary phase must be
            // "captured", before it may be sent.
            if (api.nativePageWrites.held(presentation) !== lease) return
            if (api.nativePageWrites.summary(presentation)?.phase != "captured") return
            busy.value = true
            error.value = null
            // still() combines the captured guard with the composition checks. It is passed into
            // execute, and checked again afterwards, so a change during the call stops the
            // follow-up.
            val valid = api.captureNativePageWriteGuard(presentation)
            val still: () -> Boolean = {
                valid() && current() && draft.revision == renderRevision && staged.value === lease
            }
            scope.launch {
                try {
                    val response = withContext(Dispatchers.IO) {
                        api.nativePageWorkspace.execute(presentation, lease, false, still)
                    }
                    // onChanged and onClose run only when the creation succeeded and nothing went
                    // stale during execution.
                    if (still()) {
                        staged.value = null
                        if (response.isSuccess) {
                            onChanged()
                            onClose()
                        } else {
                            error.value = response.message ?: "The creation request was not confirmed."
                        }
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    if (current()) {
                        error.value = "The creation request could not be completed. Refresh the Page."
                    }
                } finally {
                    // After unmount the state is left alone, because a new composition owns it.
                    if (mounted.value) {
                        busy.value = false
                    }
                }
            }
        } else {
            if (!latestWritable.value()) return
            // Capture is tied to renderRevision, so a draft edited since this composition yields
            // null.
            val next = draft.capture(renderRevision)
            if (next == null) {
                error.value = "The saved source or creation choices could not be verified. Refresh the Page."
                return
            }
            // A non-null lease switches the next composition into review mode; null means staging
            // was refused.
            staged.value = api.nativePageWorkspace.stageSlideCreation(presentation, next)
            if (staged.value == null) {
                error.value = "Read the current original Page before reviewing this creation."
            }
        }
    }
    AlertDialog(
        onDismissRequest = {
            if (rendered() && !busy.value) {
                lease?.let { candidate ->
                    api.nativePageWrites.neverSent(candidate)
                    staged.value = null
                }
                onClose()
            }
        },
        confirmButton = {
            TextButton(confirmCapture, enabled = !busy.value && (lease != null || latestWritable.value())) {
                Text(if (lease == null) "Review creation" else "Create original request")
            }
        },
        dismissButton = {
            TextButton(revisionClosed, enabled = !busy.value) {
                NativePageSlideCloseLabel(lease)()
            }
        },
        title = { Text(if (lease == null) "New v2 section" else "Create reviewed section?") },
        text = {
            Column(
                Modifier.fillMaxWidth().heightIn(max = 500.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                if (lease == null) {
                    PageChoice("Kind", draft.kind, NATIVE_PAGE_CREATION_KINDS, !busy.value && latestWritable.value()) { value ->
                        if (rendered() && latestWritable.value() && draft.kind(value, renderRevision)) {
                            revision.value = draft.revision
                            error.value = null
                        }
                    }
                    val anchor = draft.anchorId
                    PageChoice(
                        "Insert after section",
                        anchor,
                        draft.snapshot.rows.map { it.id },
                        !busy.value && latestWritable.value(),
                    ) { value ->
                        if (rendered() && latestWritable.value() && draft.anchor(value, renderRevision)) {
                            revision.value = draft.revision
                            error.value = null
                        }
                    }
                    // When the anchor id matches no saved row, no anchor details are shown.
                    draft.snapshot.rows.find { it.id == anchor }?.let { selected ->
                        Text("Saved anchor: ${selected.type}; created ${selected.createdAt}")
                    }
                    Text("Creates this kind's default text and layout. You can edit supported text and layout after its actual creation is read.")
                    Text("Forms, booking, events and media may still need setup. Custom content and code stay read-only here; code is never executed by this view.")
                } else {
                    // In review mode the lease's own lines replace the editable choices.
                    lease.reviewLines.forEach { line -> Text(line) }
                    Text("On a published Page this may affect visitors immediately. The server has no whole-Page revision or anchor-creation precondition; a concurrent change can leave this request held for review.")
                }
                // Errors from staging stay visible until a later accepted choice or send clears
                // them.
                error.value?.let { message -> FsBanner(message, true) }
                if (busy.value) LinearProgressIndicator()
            }
        },
    )
}
