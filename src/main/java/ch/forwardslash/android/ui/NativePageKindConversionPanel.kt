/*
 * Shows a modal dialog that converts a native page section to another kind in two steps. The first
 * step turns the draft into a write lease through stageKind. The second step runs that lease
 * through execute on an IO dispatcher. Per-draft state remembers the revision, the staged lease, a
 * token for the running save and a message. Each click and the save coroutine recheck access,
 * surface, revision and source baseline against the values this composition showed, so stale
 * clicks do nothing. A staged lease that is closed or disposed unsent is passed to neverSent.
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativePageKindDraft
import ch.forwardslash.android.data.NativePageKindSource
import ch.forwardslash.android.data.NativePagePresentation
import ch.forwardslash.android.data.NativePageWriteLease

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Shows nothing when write access is stale, the authorized actor differs from the draft's, or the
 * target row is not found exactly once with the same createdAt.
 */
@Composable
fun NativePageKindConversionPanel(
    api: ForwardslashApi,
    presentation: NativePagePresentation,
    draft: NativePageKindDraft,
    source: () -> NativePageKindSource?,
    active: () -> Boolean,
    writable: () -> Boolean,
    onClose: () -> Unit,
    onChanged: () -> Unit,
) {
    val id = draft.id
    val scope = rememberCoroutineScope()
    // Set false in onDispose, so writeAccessCurrent fails for any check or coroutine that outlives
    // the panel.
    var mounted by remember(id) { mutableStateOf(true) }
    // Copied from the draft on first composition for this id and never reassigned here, so
    // rendered() fails once draft.revision moves on.
    var revision by remember(id) { mutableStateOf(draft.revision) }
    // Non-null means the dialog is in its save step; it also makes currentWritable false, so a
    // second lease cannot be staged over it.
    var staged by remember(id) { mutableStateOf<NativePageWriteLease?>(null) }
    // Holds a random token while a save runs; busy comes from it, and the save clears it only if
    // the token is still its own.
    var operation by remember(id) { mutableStateOf<String?>(null) }
    var message by remember(id) { mutableStateOf<String?>(null) }
    // Wrapped so click handlers and the coroutine call the newest lambdas rather than those from
    // an earlier composition.
    val latestActive by rememberUpdatedState(active)
    val latestWritable by rememberUpdatedState(writable)
    val latestSource by rememberUpdatedState(source)
    // Write access and surface as seen by this composition.
    val access = api.nativePageWrites.access(presentation)
    val surface = api.nativePageWrites.surface(presentation)
    // What this composition displayed; rendered() compares these with live values at click time.
    val renderedRevision = revision
    val renderedSource = source()?.snapshot
    val busy = operation != null
    // True only while mounted, the draft is live, the panel is active, writes are current, and
    // access and surface still equal the values read during this composition.
    fun writeAccessCurrent(): Boolean {
        return mounted && draft.lifetime() && latestActive() &&
            api.nativePageWrites.current(presentation) &&
            api.nativePageWrites.access(presentation) == access &&
            api.nativePageWrites.surface(presentation) == surface
    }
    // Also requires the remembered and live draft revisions to equal the displayed one, and the
    // latest source baseline to equal the displayed baseline; two missing sources compare equal.
    fun rendered(): Boolean = run {
        if (!writeAccessCurrent() || revision != renderedRevision || draft.revision != renderedRevision) return@run false
        val current = latestSource()?.snapshot
        current?.baseline == renderedSource?.baseline
    }
    // Writable only when the caller allows it, the live source baseline equals the baseline the
    // draft was taken from, and no lease is staged.
    fun currentWritable(): Boolean = latestWritable() &&
        latestSource()?.snapshot?.baseline == draft.snapshot.baseline && staged == null
    DisposableEffect(id) {
        onDispose {
            mounted = false
            // Reads staged at dispose time, so a lease staged after the last composition is still
            // released.
            staged?.let(api.nativePageWrites::neverSent)
        }
    }
    // Returns before the dialog, so it disappears without calling onClose.
    if (!writeAccessCurrent()) return
    val authorized = api.nativePageWrites.actor(presentation)
    val actorStillHeld =
        authorized?.actorId == draft.snapshot.actorId
    val targetRetained =
        renderedSource?.rows?.singleOrNull { it.id == draft.target.id }
            ?.createdAt == draft.target.createdAt
    if (!actorStillHeld || !targetRetained) return
    // Handlers compare this lease with staged and the API's held lease by identity, not equality.
    val held = staged
    // Enabled in the save step whenever idle, and in the review step only while the draft is still
    // writable.
    val canReview = !busy && (held != null || currentWritable())
    fun close() {
        // Ignored while a save runs or the view is stale; otherwise any held lease is released
        // before onClose.
        if (rendered() && !busy) {
            held?.let(api.nativePageWrites::neverSent)
            staged = null
            onClose()
        }
    }

    AlertDialog(
        onDismissRequest = ::close,
        title = {
            Text(
                if (held == null) {
                    "${draft.target.config.getString("kind")} / ${
                        JSONObject(draft.conversion.config).getString("kind")
                    } conversion"
                } else {
                    "Convert original section?"
                },
            )
        },
        text = {
            Column(
                Modifier.fillMaxWidth().heightIn(max = 500.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    "Changes to a published Page can affect visitors immediately. This complete replacement preserves background and section identity; no preview or Undo is provided.",
                )
                if (held == null) {
                    // Shown when the draft's baseline no longer matches the source or the caller
                    // disallows writes.
                    if (!currentWritable()) FsBanner(
                        "This private draft belongs to an older source. Restore the exact original source or discard it after a fresh same-creation read.",
                    )
                    Text(
                        "Convert ${draft.target.config.getString("kind")} to ${
                            JSONObject(draft.conversion.config).getString("kind")
                        }; layout ${JSONObject(draft.conversion.config).getString("layout")}.",
                    )
                    Text(
                        "All stored slots and parked settings remain. The role resets and the destination displays different slots. Unsupported residue, normalization and parked eviction remain read-only.",
                    )
                    TextButton(
                        enabled = !busy && api.nativePageWrites.summary(presentation) == null,
                        onClick = {
                            if (rendered() && !busy) {
                                // Discards against the displayed revision and the latest source,
                                // and closes only if discardKind returns true.
                                latestSource()?.let { accepted ->
                                    if (
                                        api.nativePageWorkspace.discardKind(
                                            presentation,
                                            draft,
                                            renderedRevision,
                                            accepted,
                                        )
                                    ) onClose()
                                }
                            }
                        },
                    ) { Text("Discard draft") }
                } else {
                    held.reviewLines.forEach { Text(it) }
                    Text(
                        "Saving may repair incoming form or booking buttons. The timestamp protects this section, not the entire Page. An uncertain request keeps its exact original body and key.",
                    )
                }
                // Set by failed review attempts; it resets only when the draft id changes.
                message?.let { FsBanner(it, true) }
                if (busy) LinearProgressIndicator()
            }
        },
        confirmButton = {
            TextButton(
                enabled = canReview,
                onClick = {
                    if (!rendered() || busy) return@TextButton
                    if (held != null) {
                        // Saves only if the API still holds this exact lease and its summary phase
                        // is "captured".
                        if (
                            api.nativePageWrites.held(presentation) !== held ||
                            api.nativePageWrites.summary(presentation)?.phase != "captured"
                        ) return@TextButton
                        // Set before launching, so busy disables the buttons at once and
                        // stillCurrent can detect a newer or cleared token.
                        val pending = UUID.randomUUID().toString()
                        operation = pending
                        // Taken on the calling thread before the coroutine starts; its result is
                        // checked on every stillCurrent call.
                        val capturedCurrent = api.captureNativePageWriteGuard(presentation)
                        // Passed to execute as a callback and checked again after it returns, so a
                        // change mid-save suppresses onChanged and onClose.
                        fun stillCurrent(): Boolean {
                            if (
                                !capturedCurrent() ||
                                !writeAccessCurrent() ||
                                draft.revision != renderedRevision ||
                                staged !== held ||
                                operation != pending
                            ) return false
                            return true
                        }
                        scope.launch {
                            try {
                                val response = withContext(Dispatchers.IO) {
                                    api.nativePageWorkspace.execute(
                                        presentation,
                                        held,
                                        false,
                                        ::stillCurrent,
                                    )
                                }
                                // When any check or the request fails, the dialog stays open and
                                // the caller gets no change notice.
                                if (stillCurrent()) {
                                    staged = null
                                    if (response.isSuccess) {
                                        onChanged()
                                        onClose()
                                    } else {
                                        message = response.message ?: "The conversion request was not confirmed."
                                    }
                                }
                            } finally {
                                // Clears the token only while mounted and only if it is this
                                // save's own, so a newer operation or a disposed panel is left
                                // alone.
                                if (mounted && operation == pending) operation = null
                            }
                        }
                    } else {
                        // Rechecked at click time because the enabled state came from an earlier
                        // composition.
                        if (!currentWritable()) return@TextButton
                        // Captures against the displayed revision; null means the source kind can
                        // no longer be converted.
                        val command = draft.capture(renderedRevision)
                        if (command == null) {
                            message = "The original conversion source is no longer supported."
                            return@TextButton
                        }
                        // A non-null lease recomposes the dialog into its save step; null leaves
                        // it in review with a message.
                        staged = api.nativePageWorkspace.stageKind(presentation, command)
                        if (staged == null) message = "Read the original Page before reviewing this request."
                    }
                },
            ) { Text(if (held == null) "Review conversion" else "Save original request") }
        },
        dismissButton = { TextButton(enabled = !busy, onClick = ::close) { Text("Cancel") } },
    )
}
