/*
 * Shows a dialog that edits the booking or event settings held in a Page draft, stages a sealed
 * review of them, and then confirms the save. All local state is keyed by the draft id. The guards
 * current, rendered and mutable gate every action against stale frames, a changed write context or
 * an outdated source. Edits go through the draft and copy its new revision into checksum. Review
 * stores a write lease in sealedWrite, which switches the dialog into confirm mode. Dismissing or
 * disposing the dialog hands any unsent lease to neverSent.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativePageBookingChoice
import ch.forwardslash.android.data.NativePageBookingDraft
import ch.forwardslash.android.data.NativePagePresentation
import ch.forwardslash.android.data.NativePageSlideSnapshot
import ch.forwardslash.android.data.NativePageWriteLease

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Every lambda parameter is called again when it is checked, not read once, so each guard sees the
 * caller's latest answer.
 */
@Composable
fun NativePageBookingSettingsPanel(
    api: ForwardslashApi,
    presentation: NativePagePresentation,
    draft: NativePageBookingDraft,
    source: () -> NativePageSlideSnapshot?,
    active: () -> Boolean,
    writable: () -> Boolean,
    onClose: () -> Unit,
    onChanged: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val draftKey = draft.id
    // Each remember is keyed by draftKey, so opening a different draft id starts with fresh state.
    // mounted turns false on disposal, which stops coroutines that outlive the dialog from writing
    // state.
    val mounted = remember(draftKey) { mutableStateOf(true) }
    // checksum mirrors draft.revision. Comparing the two shows whether the draft moved since this
    // frame was composed.
    val checksum = remember(draftKey) { mutableStateOf(draft.revision) }
    // A non-null lease means a review is staged. mutable() then blocks edits and the dialog shows
    // the review text.
    val sealedWrite = remember(draftKey) { mutableStateOf<NativePageWriteLease?>(null) }
    val saving = remember(draftKey) { mutableStateOf(false) }
    val meetings = remember(draftKey) { mutableStateOf<List<NativePageBookingChoice>?>(null) }
    val error = remember(draftKey) { mutableStateOf<String?>(null) }
    // Wrapping these lambdas in rememberUpdatedState lets closures and coroutines created earlier
    // read the caller's latest lambdas.
    val currentActive = rememberUpdatedState(active)
    val currentWritable = rememberUpdatedState(writable)
    val currentSource = rememberUpdatedState(source)
    // The write access and surface are captured per composition, so current() can tell when either
    // has been swapped since.
    val boundAccess = api.nativePageWrites.access(presentation)
    val boundSurface = api.nativePageWrites.surface(presentation)
    // These values are frozen as rendered, and rendered() compares live state against them so
    // clicks from an outdated frame do nothing.
    val renderedChecksum = checksum.value
    val renderedSource = source()
    val renderedChoices = meetings.value
    val latestSource = currentSource
    // True only while the dialog is mounted, the draft's lifetime holds, the caller is active, and
    // the presentation's write access and surface are still the ones captured here.
    fun current(): Boolean =
        mounted.value && draft.lifetime() && currentActive.value() &&
            api.nativePageWrites.current(presentation) &&
            api.nativePageWrites.access(presentation) == boundAccess &&
            api.nativePageWrites.surface(presentation) == boundSurface
    // Adds freshness to current(). Say the frame rendered revision 4 and another edit moved the
    // draft to 5: every guarded click from the old frame returns without effect. A changed source
    // baseline rejects clicks in the same way.
    fun rendered(): Boolean =
        current() &&
            checksum.value == renderedChecksum &&
            draft.revision == renderedChecksum &&
            latestSource.value()?.baseline == renderedSource?.baseline
    // Editing needs write permission, a source baseline equal to the draft snapshot's baseline,
    // and no staged lease.
    fun mutable(): Boolean =
        currentWritable.value() && latestSource.value()?.baseline == draft.snapshot.baseline &&
            sealedWrite.value == null

    // On disposal the dialog marks itself unmounted and releases a staged lease that was never
    // sent.
    DisposableEffect(draftKey) {
        onDispose {
            mounted.value = false
            sealedWrite.value?.let(api.nativePageWrites::neverSent)
        }
    }
    // While the context is not current, the dialog renders nothing.
    if (!current()) {
        return
    }
    // The dialog appears only when the presentation's actor matches the one the draft was
    // snapshotted for; a null actor also hides it.
    if (api.nativePageWrites.actor(presentation)?.actorId != draft.snapshot.actorId) {
        return
    }
    // draft.set receives the rendered revision. On success checksum follows the draft's new
    // revision; on refusal the limits message is shown and checksum stays the same.
    fun change(key: String, value: Any) {
        if (!rendered() || saving.value || !mutable()) return
        if (draft.set(key, value, renderedChecksum)) {
            checksum.value = draft.revision
            error.value = null
        } else {
            error.value = "This value is outside the supported input limits."
        }
    }

    fun selectMeeting(meetingId: String) {
        // The identity check rejects a click when a later load has replaced the choices list this
        // frame rendered.
        if (!rendered() || saving.value || !mutable() || meetings.value !== renderedChoices) return
        if (draft.select(meetingId, requireNotNull(renderedChoices), renderedChecksum)) {
            checksum.value = draft.revision
        }
    }

    fun clearMeeting() {
        if (!rendered() || saving.value || !mutable()) return
        // Clearing goes through select with an empty id and no choices.
        if (draft.select("", emptyList(), renderedChecksum)) {
            checksum.value = draft.revision
        }
    }

    fun loadMeetings() {
        if (!rendered() || !mutable() || saving.value) return
        // saving disables every input and blocks the other actions until the fetch finishes.
        saving.value = true
        error.value = null
        // The guard is captured before launching, so the result is checked against the write
        // context as it was when the load started.
        val guard = api.captureNativePageWriteGuard(presentation)
        // A result is only applied while the same draft revision is still shown and nothing is staged.
        val stillCurrent = {
            guard() && current() && draft.revision == renderedChecksum && sealedWrite.value == null
        }
        scope.launch {
            val result = runCatching { withContext(Dispatchers.IO) { api.nativePageWorkspace.bookingChoices(presentation, draft, stillCurrent) } }
            // A result or failure message is applied only if the context and the rendered revision
            // still hold and nothing was staged meanwhile.
            if (stillCurrent()) {
                result.onSuccess { meetings.value = it }.onFailure { error.value = it.message }
            }
            // saving is reset only while the dialog is still mounted.
            if (mounted.value) {
                saving.value = false
            }
        }
    }

    fun review() {
        if (!rendered() || saving.value || !mutable()) return
        // Sealing against the rendered revision and source sets pending on the next composition,
        // which replaces the editors with the review lines.
        sealedWrite.value = draft.capture(renderedChecksum)?.let { api.nativePageWorkspace.stageBooking(presentation, it) }
        error.value = null
    }

    fun save() {
        val lease = sealedWrite.value
        if (!rendered() || saving.value || lease == null) return
        saving.value = true
        val still = api.captureNativePageWriteGuard(presentation)
        scope.launch {
            // The staged lease is sent once; onChanged runs only if it succeeded while the
            // presentation's write is still current. saving is cleared either way.
            val response = withContext(Dispatchers.IO) { api.nativePageWorkspace.execute(presentation, lease, false, still) }
            sealedWrite.value = null
            if (response.isSuccess && api.nativePageWrites.current(presentation)) {
                onChanged()
            } else {
                error.value = response.message ?: "The booking request was not confirmed."
            }
            saving.value = false
        }
    }

    // pending is read once per composition, and the closures below act on this value.
    val pending = sealedWrite.value

    // The staged lease is released before closing. The request is ignored while the frame is stale
    // or a load or save is running.
    fun neverSentClose() {
        if (!rendered() || saving.value) return
        pending?.let {
            api.nativePageWrites.neverSent(it)
            sealedWrite.value = null
        }
        onClose()
    }
    AlertDialog(
        onDismissRequest = ::neverSentClose,
        confirmButton = {
            Button(
                onClick = {
                    when {
                        // A stale or busy frame ignores the click. A staged lease saves. An
                        // editable draft seals a review. A draft that is not editable does
                        // nothing.
                        !rendered() || saving.value -> Unit
                        pending != null -> save()
                        !mutable() -> Unit
                        else -> review()
                    }
                },
            ) { Text("Save") }
        },
        dismissButton = {
            TextButton(onClick = ::neverSentClose) { Text("Cancel") }
        },
        title = { Text(pending?.let { "Save original booking settings?" } ?: "${draft.kind} settings") },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 560.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text("Changes to a published Page can affect visitors immediately. This saves configuration; it does not publish or book a meeting.")
                if (pending == null) {
                    val config = draft.config
                    val editable = mutable()
                    // A draft that is not editable still renders its values, but every input is
                    // disabled and the banner explains why.
                    if (!editable) {
                        FsBanner(
                            "This private draft belongs to an older source. Read its exact original source before restoring, or discard it after a fresh same-creation read.",
                        )
                    }
                    val saveEnabled = !saving.value && editable
                    // Without a stored mode, a draft of kind "book" defaults to book and any other
                    // kind to rsvp.
                    val mode = config.opt("mode") as? String ?: if (draft.kind == "book") "book" else "rsvp"
                    PageChoice("Mode", mode, listOf("book", "rsvp"), saveEnabled) { change("mode", it) }
                    // An absent meeting id reads as empty, which is shown as "unset".
                    val stored = config.opt("meetingTypeId") as? String ?: ""
                    if (mode == "book") {
                        Text("Saved meeting: ${stored.ifEmpty { "unset" }}. An unavailable saved choice is preserved.")
                        TextButton(onClick = ::loadMeetings, enabled = saveEnabled) { Text("Load meetings") }
                        // Only published choices get buttons. Before the first load the list is
                        // null and no buttons appear.
                        val options = meetings.value?.filter { it.status == "published" }
                        if (options != null) {
                            options.forEach { option ->
                                TextButton(
                                    onClick = { selectMeeting(option.id) },
                                    enabled = saveEnabled,
                                ) { BookingChoiceLabel(option) }
                            }
                        }
                        TextButton(onClick = ::clearMeeting, enabled = saveEnabled) { Text("Clear saved meeting") }
                    } else {
                        val eventAt = config.opt("eventAt") as? String ?: ""
                        // Clearing the field stores JSON null rather than an empty string.
                        OutlinedTextField(
                            eventAt,
                            { change("eventAt", it.ifEmpty { org.json.JSONObject.NULL }) },
                            enabled = saveEnabled,
                            label = { Text("Event at") },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // isNull is true both for a missing key and for JSON null, so either case
                        // shows an empty field.
                        val capacity = if (config.isNull("capacity")) "" else config.opt("capacity")?.toString().orEmpty()
                        OutlinedTextField(
                            capacity,
                            {
                                // Empty input clears capacity to null. "12" passes 12 to the
                                // draft. "0" parses and is passed on, leaving the range check to
                                // draft.set. "12a" only sets the message and leaves the draft
                                // unchanged.
                                if (it.isEmpty()) {
                                    change("capacity", org.json.JSONObject.NULL)
                                } else {
                                    val integer = it.toIntOrNull()
                                    if (integer != null) {
                                        change("capacity", integer)
                                    } else if (rendered()) {
                                        error.value = "Capacity must be an integer from 1 to 100000."
                                    }
                                }
                            },
                            enabled = saveEnabled,
                            label = { Text("Capacity") },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    val timezone = config.opt("timezone") as? String ?: ""
                    OutlinedTextField(timezone, { change("timezone", it) }, enabled = saveEnabled, label = { Text("Timezone") }, modifier = Modifier.fillMaxWidth())
                    Text("Timezone input uses the platform zone catalogue. Time must include an explicit offset; capacity is not rounded.")
                    val successMessage = config.opt("successMessage") as? String ?: ""
                    OutlinedTextField(successMessage, { change("successMessage", it) }, enabled = saveEnabled, label = { Text("Success message") }, modifier = Modifier.fillMaxWidth())
                    // The countdown applies only to event drafts. The `== true` check shows an
                    // absent or non-boolean value as unchecked.
                    if (draft.kind == "event") {
                        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                            Checkbox(
                                config.opt("showCountdown") == true,
                                { change("showCountdown", it) },
                                enabled = saveEnabled,
                            )
                            Text("Show countdown")
                        }
                    }
                    Text("Text/layout, formatted content, background and stored references remain preserved.")
                    // Discard stays disabled while the presentation has a write summary or a save
                    // is running.
                    val discardEnabled = !saving.value && api.nativePageWrites.summary(presentation) == null
                    TextButton(
                        onClick = {
                            if (rendered() && !saving.value) {
                                // Discard uses the latest source snapshot and the rendered
                                // revision, and the dialog closes only when the workspace accepts
                                // the discard.
                                latestSource.value()?.let { snapshot ->
                                    if (api.nativePageWorkspace.discardBooking(presentation, draft, renderedChecksum, snapshot)) {
                                        onClose()
                                    }
                                }
                            }
                        },
                        enabled = discardEnabled,
                    ) { Text("Discard") }
                } else {
                    // In confirm mode the dialog shows only the sealed lease's review lines, so
                    // they can be read before saving.
                    pending.reviewLines.forEach { Text(it) }
                    Text("The target timestamp protects this section, not the whole Page. Saving may repair incoming buttons. Sent refusals retain the exact original request.")
                }
                // Errors from edits, capacity parsing and loading share this banner, and the
                // progress bar tracks the saving flag.
                error.value?.let { FsBanner(it, true) }
                if (saving.value) LinearProgressIndicator()
            }
        },
    )
}
