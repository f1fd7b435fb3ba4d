package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NATIVE_PAGE_KIND_LAYOUTS
import ch.forwardslash.android.data.NativePagePresentation
import ch.forwardslash.android.data.NativePageSlideDraft
import ch.forwardslash.android.data.NativePageWriteLease
import ch.forwardslash.android.data.nativePageSlideSlotNotice
import ch.forwardslash.android.data.nativePageSlideValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun NativePageSlideEditor(
    api: ForwardslashApi,
    presentation: NativePagePresentation,
    draft: NativePageSlideDraft,
    active: () -> Boolean,
    writable: () -> Boolean,
    onClose: () -> Unit,
    onChanged: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Holds the editing state for one slide draft. It edits layout and slot text, then reviews the
    // change to obtain a write lease from api.nativePageWrites, then confirms the save with that
    // lease. All state is remembered per draft.instance, so a new draft starts fresh. Every
    // handler and coroutine calls current() or rendered(). These check that the dialog is still
    // mounted and active and that access and surface match the values captured at this
    // composition, so a stale dialog never writes. An unsent lease is handed back through
    // neverSent on discard, dismiss, disposal or a stale review result.
    var mounted by remember(draft.instance) { mutableStateOf(true) }
    var revision by remember(draft.instance) { mutableStateOf(draft.revision) }
    var lease by remember(draft.instance) { mutableStateOf<NativePageWriteLease?>(null) }
    var busy by remember(draft.instance) { mutableStateOf(false) }
    var failure by remember(draft.instance) { mutableStateOf<String?>(null) }
    val access = api.nativePageWrites.access(presentation)
    val surface = api.nativePageWrites.surface(presentation)
    // Snapshot of the revision this composition shows. If a successful edit moves revision
    // forward, events raised by the older composition fail rendered() and are ignored.
    val renderRevision = revision
    // Lets handlers and coroutines read the newest active and writable lambdas instead of the ones
    // captured when they were created.
    val latestActive by rememberUpdatedState(active)
    val latestWritable by rememberUpdatedState(writable)
    DisposableEffect(draft.instance) {
        onDispose {
            mounted = false
            // Hands back a lease that was prepared but never confirmed.
            lease?.let { api.nativePageWrites.neverSent(it) }
        }
    }
    // The lease as of this composition. When it is non-null, the dialog shows the review summary
    // instead of the editable fields, and the button confirms instead of reviewing.
    val command = lease
    fun current() = mounted && latestActive() &&
        api.nativePageWrites.current(presentation) &&
        api.nativePageWrites.access(presentation) == access &&
        api.nativePageWrites.surface(presentation) == surface
    // The draft must still match the revision this composition rendered.
    fun rendered() = current() && draft.revision == renderRevision && revision == renderRevision
    // Renders nothing when the context is stale or the current actor is not the one that took the
    // draft snapshot.
    if (!current() || api.nativePageWrites.actor(presentation)?.actorId != draft.snapshot.actorId) return
    AlertDialog(onDismissRequest = {
        if (rendered() && !busy) {
            // Dismissing frees any held lease before closing. It is ignored while a request is
            // busy.
            command?.let { api.nativePageWrites.neverSent(it) }
            lease = null
            onClose()
        }
    }, title = {
        Text(if (command == null) "Edit ${draft.slide.kind} section" else "Save reviewed section?")
    }, text = {
        Column(Modifier.fillMaxWidth().heightIn(max = 520.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Existing text and layout only. Formatted content, destinations, media and functional settings remain preserved.")
            if (command == null) {
                val config = draft.config
                // requireNotNull throws if the slide kind has no entry in
                // NATIVE_PAGE_KIND_LAYOUTS. A layout change counts only if draft.layout accepts it
                // for renderRevision.
                PageChoice(
                    "Layout",
                    config.getString("layout"),
                    requireNotNull(NATIVE_PAGE_KIND_LAYOUTS[draft.slide.kind]),
                    !busy && latestWritable(),
                ) { value -> if (rendered() && latestWritable() && draft.layout(value, renderRevision)) { revision = draft.revision } }
                // One text field per slot path. Its label joins the path segments, so a path of
                // "title", "text" shows as "title / text".
                draft.slide.paths.forEach { path ->
                    val label = path.joinToString(" / ")
                    nativePageSlideSlotNotice(draft.slide.kind, config.getString("layout"), path.first())?.let { Text(it) }
                    val slots = config.getJSONObject("slots")
                    OutlinedTextField(
                        value = nativePageSlideValue(slots, path),
                        onValueChange = {
                            if (rendered() && latestWritable()) {
                                // When draft.set rejects the value, revision stays put and the
                                // length message appears. An accepted value advances revision and
                                // clears any earlier failure.
                                if (draft.set(path, it, renderRevision)) {
                                    revision = draft.revision; failure = null
                                } else failure = "This field exceeds the supported text length."
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy && latestWritable(),
                        label = { Text(label) },
                        minLines = if (path.last() == "text") 3 else 1,
                    )
                }
                if (draft.slide.kind == "custom") Text("Custom-block content stays read-only; layout changes preserve its local block IDs and stored slots.")
                if (config.getJSONObject("slots").has("text")) Text("Formatted text is stored and read-only in this editor.")
            } else {
                command.reviewLines.forEach { Text(it) }
                Text("Changes on a published page can affect visitors immediately. The target timestamp protects this section, not the whole Page or incoming buttons. Canonical saving may repair incoming form/booking buttons.")
            }
            failure?.let { FsBanner(it, true) }
            if (busy) LinearProgressIndicator()
        }
    }, confirmButton = {
        fun failPermanently(message: String) {
            // Hands the lease back and forgets it, so disposal does not also call neverSent on it.
            lease?.let(api.nativePageWrites::neverSent)
            lease = null
            failure = message
        }
        fun review() {
            // Review runs only while the draft still holds the rendered revision. Staging needs
            // no request: the lease is kept until it is confirmed or handed back.
            if (!rendered() || !latestWritable() || draft.revision != renderRevision) return
            failure = null
            val prepared = draft.capture(renderRevision)?.let { api.nativePageWorkspace.stageSlide(presentation, it) }
            if (prepared == null) failure = "Read the original Page before reviewing this section."
            else lease = prepared
        }
        fun confirm() {
            val prepared = command
            if (!rendered() || prepared == null || !latestWritable()) return
            busy = true
            val still = api.captureNativePageWriteGuard(presentation)
            scope.launch {
                runCatching {
                    withContext(Dispatchers.IO) { api.nativePageWorkspace.execute(presentation, prepared, false, { still() && latestWritable() }) }
                }.onSuccess { response ->
                    // execute hands the lease back itself, so disposal does not call neverSent on it.
                    lease = null
                    if (response.isSuccess) { onChanged(); onClose() }
                    else failure = response.message ?: "This section change is unconfirmed. Refresh before another change."
                }.onFailure { error -> failPermanently(error.message ?: "This section change could not be sent.") }
                busy = false
            }
        }
        TextButton(onClick = { if (command == null) review() else confirm() }, enabled = (rendered() || command != null) && latestWritable() && !busy) {
            // The button is enabled when the composition is current or a lease is held. It also
            // requires write permission and no busy request.
            Text(if (command == null) "Review" else "Confirm save")
        }
    }, dismissButton = {
        TextButton(onClick = {
            if (rendered() && !busy) {
                // Discard releases any unconfirmed lease, like dismissing the dialog.
                command?.let { api.nativePageWrites.neverSent(it) }
                lease = null
                onClose()
            }
        }, enabled = (rendered() || command != null) && !busy) { Text("Discard") }
    })
}
