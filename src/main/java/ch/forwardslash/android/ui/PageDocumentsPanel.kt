/*
 * Lets a user read a Page's actual whole document, load a local JSON file as a draft, have the
 * server validate it, stage and confirm an import or replacement, and export the verified document
 * to a file. Each asynchronous step claims the panel through begin, which stores a random
 * operation id, and applies its results only while the returned guard holds. sourceRevision counts
 * local edits, so work started before an edit or an acknowledged send drops its results. A chooser
 * ticket opens the system picker, and the picked Uri is processed later in a LaunchedEffect once
 * the panel is live and sourceReady is true.
 */
package ch.forwardslash.android.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativePageDetail
import ch.forwardslash.android.data.NativePageDocumentFileTicket
import ch.forwardslash.android.data.NativePagePresentation
import ch.forwardslash.android.data.NativePageWriteLease
import ch.forwardslash.android.data.PageDocumentCandidate
import ch.forwardslash.android.data.PageDocumentCommand
import ch.forwardslash.android.data.currentNativePageDocumentFile
import ch.forwardslash.android.data.pageDocumentFingerprint
import ch.forwardslash.android.data.parsePageDocumentCandidate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.UUID

/**
 * canStage and sourceReady only gate actions: staging needs canStage, and a picked file waits for
 * sourceReady. onBusyChanged gets true when an operation begins and false when the owning
 * operation finishes.
 */
@Composable
fun PageDocumentsPanel(
    api: ForwardslashApi, presentation: NativePagePresentation, pageId: String?, detail: NativePageDetail?,
    canStage: Boolean, sourceReady: Boolean, onBusyChanged: (Boolean) -> Unit, onCompleted: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val owner = LocalLifecycleOwner.current
    val lifecycle = owner.lifecycle
    val lifecycleState by lifecycle.currentStateAsState()
    val revision = rememberPageWriteRevision(api)
    // Set to false on dispose, so every guard built on live or chooserAccepts turns false once the
    // panel leaves composition.
    val active = remember { mutableStateOf(true) }
    // Bumped when a file is retained as the draft or a send is acknowledged; async work compares a
    // snapshot of it to drop results computed against older content.
    val sourceRevision = remember { mutableStateOf(0L) }
    // Id of the operation that owns the panel, or null when idle.
    val operation = remember { mutableStateOf<String?>(null) }
    val actionError = remember { mutableStateOf<String?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }
    val validated = remember { mutableStateOf<String?>(null) }
    // Actual document from the latest successful read; replacement staging and export both require
    // it.
    val exported = remember { mutableStateOf<PageDocumentCandidate?>(null) }
    val confirmation = remember { mutableStateOf<NativePageWriteLease?>(null) }
    val chooser = remember { mutableStateOf<NativePageDocumentFileTicket?>(null) }
    val chooserUri = remember { mutableStateOf<Uri?>(null) }
    // Guard captured for the current chooser ticket; settle and the file effect invoke it before
    // trusting a returned Uri.
    val chooserAccepts = remember { mutableStateOf<(() -> Boolean)?>(null) }
    val actor = api.nativePageWrites.actor(presentation)
    // Null when there is no pageId or no original is held, which puts the panel in import mode.
    val current = pageId?.let { api.nativePageWrites.original(presentation, it) }
    // Re-parsed from the stored draft whenever revision or pageId changes; null when there is no
    // draft or it fails to parse.
    val persistedDocument = remember(revision, pageId) {
        api.nativePageWrites.draft(presentation, pageId)?.let(::parsePageDocumentCandidate)
    }
    // Reads lifecycle.currentState directly, so it reflects the lifecycle at the moment of the
    // call, including inside coroutines.
    fun live(): Boolean = active.value && api.nativePageWrites.current(presentation) && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
    // Also requires no open chooser and no pending write summary, so a new action never overlaps
    // another or an unresolved write.
    fun idle(): Boolean = live() && api.nativePageWrites.actor(presentation) != null && operation.value == null && chooser.value == null && api.nativePageWrites.summary(presentation) == null

    // Claims the panel for one operation; the returned guard stays true only while that operation is still the current one.
    fun begin(): Pair<String, () -> Boolean> {
        val id = UUID.randomUUID().toString(); operation.value = id; actionError.value = null; notice.value = null; onBusyChanged(true)
        return id to api.captureNativePageSessionGuard { live() && operation.value == id }
    }
    // Only the owner clears the claim, so a late finish from a superseded or cleared operation
    // does not end a newer one.
    fun finish(id: String) { if (operation.value == id) { operation.value = null; onBusyChanged(false) } }

    fun readDocument() {
        if (!idle()) return
        val (id, isCurrent) = begin()
        // Snapshot taken before the read; if a file is retained meanwhile, the result is dropped
        // rather than overwriting exported.
        val edit = sourceRevision.value
        scope.launch {
            try {
                val read = withContext(Dispatchers.IO) { pageDocumentsPanelReadActual(api, presentation, pageId, isCurrent) }
                if (isCurrent() && edit == sourceRevision.value) {
                    // A read without a document clears exported, which blocks replacement staging
                    // and export until a later read succeeds.
                    exported.value = read?.document
                    if (read?.document == null) actionError.value = "The actual Page and whole document could not be verified."
                }
            } finally { finish(id) }
        }
    }

    fun validate() {
        if (persistedDocument == null || !idle()) return
        val (id, isCurrent) = begin()
        val edit = sourceRevision.value
        // Cleared first, so an old approval never survives a new attempt, even a failing one.
        validated.value = null
        scope.launch {
            try {
                val result = withContext(Dispatchers.IO) { pageDocumentsPanelValidateResult(api, presentation, persistedDocument, isCurrent) }
                // The stored draft must still equal the text that was sent, so approval is never
                // recorded for a file replaced during the request.
                if (isCurrent() && edit == sourceRevision.value && api.nativePageWrites.draft(presentation, pageId) == persistedDocument.json) {
                    if (result != null && result.valid) {
                        // Approval is stored as a fingerprint of the exact JSON; stage compares it
                        // with the current draft's fingerprint, so any change to the draft
                        // withdraws it.
                        validated.value = pageDocumentFingerprint(persistedDocument.json)
                        notice.value = "The server validated this exact selected file."
                    } else actionError.value = result?.issues?.take(10)?.joinToString("\n") ?: "The validation result could not be verified."
                }
            } finally { finish(id) }
        }
    }

    fun stage() {
        // Example: with pageId "p1", a validated draft still needs exported from a read; with
        // pageId null, an import needs only the validated draft.
        if (persistedDocument != null && idle() && canStage && validated.value == pageDocumentFingerprint(persistedDocument.json) && (pageId == null || exported.value != null)) {
            // The kind follows pageId, and a fresh random UUID is drawn on every stage.
            val command = PageDocumentCommand(if (pageId == null) "import" else "replace", pageId, persistedDocument.json, detail?.page?.updatedAt, UUID.randomUUID().toString())
            // The returned lease becomes the pending confirmation; the dialog shows it only while
            // it equals the held lease.
            confirmation.value = api.nativePageWorkspace.stageDocument(presentation, command, exported.value?.json)
        }
    }

    fun send(command: NativePageWriteLease) {
        // The lease must still be both the pending confirmation and the held one, so a double tap
        // or a replaced lease sends nothing.
        if (!live() || operation.value != null || confirmation.value != command || api.nativePageWrites.held(presentation) != command) return
        // Cleared before sending so the dialog closes and the same lease cannot be confirmed
        // twice.
        confirmation.value = null
        val (id, isCurrent) = begin()
        scope.launch {
            try {
                val response = withContext(Dispatchers.IO) { pageDocumentsPanelSendResponse(api, presentation, command, isCurrent) }
                if (isCurrent()) {
                    // Only an acknowledged summary counts as success; any other phase reports the
                    // response message or a retained-request notice.
                    if (api.nativePageWrites.summary(presentation)?.phase == "acknowledged") {
                        // Bumping sourceRevision makes any in-flight read or file step based on
                        // the old content stale.
                        validated.value = null; exported.value = null; sourceRevision.value = sourceRevision.value + 1
                        val read = withContext(Dispatchers.IO) { pageDocumentsPanelSendActual(api, presentation, pageId, isCurrent) }
                        if (isCurrent() && read?.completed != null) onCompleted(read.completed)
                        else if (isCurrent()) actionError.value = "Import acknowledged. Its actual affected Page read is still required."
                    } else actionError.value = response.message ?: "The original request remains unconfirmed. Review its retained request controls."
                }
            } finally { finish(id) }
        }
    }

    fun choose(export: Boolean) {
        if (!idle() || (pageId != null && current == null)) return
        // Export needs a document from a prior read; without one the call returns before any
        // chooser opens.
        val json = if (export) exported.value?.json ?: return else null
        val actorId = requireNotNull(actor).actorId
        // requireNotNull throws if no access is held, since idle checks only the actor.
        val access = requireNotNull(api.nativePageWrites.access(presentation))
        // Records actor, original, access and edit revision so the later file step can check that
        // none changed while the picker was open.
        val ticket = NativePageDocumentFileTicket(presenter = presentation, actorId = actorId, original = current, access = access, revision = sourceRevision.value, exportJson = json)
        chooser.value = ticket; chooserUri.value = null
        // Turns false when the panel is disposed, another ticket replaces this one, the
        // presentation changes or access changes.
        chooserAccepts.value = api.captureNativePageSessionGuard {
            active.value && chooser.value == ticket && api.nativePageWrites.samePresentation(presentation) && api.nativePageWrites.access(presentation) == ticket.access
        }
    }

    // Leaving composition or changing api, presentation or pageId drops every pending chooser,
    // export, confirmation and claim, and active stops the guards of running work.
    DisposableEffect(api, presentation, pageId) {
        active.value = true
        onDispose { active.value = false; chooser.value = null; chooserUri.value = null; chooserAccepts.value = null; exported.value = null; confirmation.value = null; operation.value?.let { finish(it) } }
    }
    LaunchedEffect(revision) {
        // Losing the actor or, in replace mode, the original clears all results, so nothing
        // validated or exported under the old state can be staged or saved.
        if (api.nativePageWrites.actor(presentation) == null || (pageId != null && api.nativePageWrites.original(presentation, pageId) == null)) { exported.value = null; confirmation.value = null; validated.value = null; notice.value = null; actionError.value = null }
        // A ticket whose recorded access no longer matches is abandoned.
        if (chooser.value?.access != null && chooser.value?.access != api.nativePageWrites.access(presentation)) { chooser.value = null; chooserUri.value = null; chooserAccepts.value = null }
        if (!live() && chooser.value == null) operation.value?.let { finish(it) }
    }

    chooser.value?.let { ticket ->
        key(ticket.id) {
            // Keyed by ticket id, so each ticket gets fresh launchers and a fresh opened flag, and
            // recomposition never launches the same picker twice.
            val opened = remember { mutableStateOf(false) }
            // A null Uri means the picker was cancelled and closes the ticket; a picked Uri is
            // only stored for the effect below.
            fun settle(uri: Uri?) { if (!active.value || chooser.value != ticket) return; val accepts = chooserAccepts.value ?: return; if (!accepts()) return; if (uri == null) { chooser.value = null; chooserAccepts.value = null } else chooserUri.value = uri }
            val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { settle(it) }
            val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { settle(it) }
            // Runs once per ticket and only while live; export opens a create picker with a
            // suggested name, import an open picker for JSON or plain text.
            LaunchedEffect(ticket.id) { if (!opened.value && live()) { opened.value = true; if (ticket.exportJson != null) exportLauncher.launch("page-document.json") else importLauncher.launch(arrayOf("application/json", "text/plain")) } }
            val selected = chooserUri.value
            // Reruns on a new Uri, a lifecycle change or sourceReady changing, so a file picked
            // while stopped or not ready waits instead of being lost.
            LaunchedEffect(selected, lifecycleState, sourceReady) {
                val uri = chooserUri.value ?: return@LaunchedEffect
                if (!live() || !sourceReady || operation.value != null || chooser.value != ticket) return@LaunchedEffect
                val accepts = chooserAccepts.value ?: return@LaunchedEffect
                if (!accepts()) return@LaunchedEffect
                // From here the chooser closes in finally only if this operation still owns the
                // panel.
                val (id, isCurrent) = begin()
                try {
                    val read = withContext(Dispatchers.IO) { pageDocumentsPanelReadActual(api, presentation, pageId, isCurrent) }
                    // The actual Page is re-read and checked against the ticket and the current
                    // edit revision before any file is read or written.
                    if (isCurrent() && chooser.value == ticket && read != null && currentNativePageDocumentFile(ticket, read.original, read.authority.actorId, sourceRevision.value)) {
                        if (ticket.exportJson == null) {
                            val candidate = withContext(Dispatchers.IO) {
                                if (!isCurrent()) null
                                else (context.contentResolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) } ?: error("The selected document cannot be read.")).let(::parsePageDocumentCandidate)
                            }
                            // A retained draft bumps sourceRevision so older reads are dropped,
                            // and clears approval so the file must be validated again.
                            if (isCurrent() && chooser.value == ticket) {
                                if (candidate == null) actionError.value = "Choose a UTF-8 forwardslash.page version 1 or 2 file no larger than 128 KiB."
                                else { api.nativePageWrites.setDraft(presentation, pageId, candidate.json); sourceRevision.value = sourceRevision.value + 1; validated.value = null; notice.value = "Selected file retained for this original Page. Validate it before import." }
                            }
                        } else if (read.document != null && pageDocumentFingerprint(read.document.json) == pageDocumentFingerprint(ticket.exportJson)) {
                            // Reached only when the fresh read's fingerprint matches the ticket's
                            // export, so the Page is unchanged since it was read; otherwise the
                            // chooser just closes. The guard is checked again just before writing.
                            val written = withContext(Dispatchers.IO) {
                                if (isCurrent() && chooser.value == ticket && chooserAccepts.value?.invoke() == true) {
                                    // Mode "wt" truncates the target, so a shorter export leaves
                                    // no tail of older contents.
                                    context.contentResolver.openOutputStream(uri, "wt")?.use { it.write(ticket.exportJson.toByteArray(Charsets.UTF_8)); it.flush() } ?: error("The selected document cannot be written.")
                                    true
                                } else false
                            }
                            if (isCurrent() && written) notice.value = "Verified Page document saved."
                        }
                    }
                } catch (caught: Exception) {
                    // Streams that cannot be opened raise through error and land here with other
                    // failures.
                    if (isCurrent()) actionError.value = "The document could not be saved or read. A partial local output file may remain."
                } finally { if (operation.value == id) { chooser.value = null; chooserAccepts.value = null; chooserUri.value = null; finish(id) } }
            }
        }
    }

    FsCard {
        notice.value?.let { Text(it) }
        actionError.value?.let { Text(it) }
        // Read and Export appear only when an original Page is held.
        if (current != null) {
            OutlinedButton(onClick = { readDocument() }) { Text("Read document") }
            OutlinedButton(onClick = { choose(true) }) { Text("Export") }
        }
        OutlinedButton(onClick = { choose(false) }) { Text(if (current == null) "Import draft" else "Review file") }
        OutlinedButton(onClick = { validate() }) { Text("Validate") }
        OutlinedButton(onClick = { stage() }) { Text(if (current == null) "Review staged creation" else "Review staged replacement") }
    }
    // Shown only while the panel is live and the pending confirmation is still the held lease.
    val lease = confirmation.value?.takeIf { live() && it == api.nativePageWrites.held(presentation) }
    // Dismissing or cancelling marks the lease as never sent and drops it; only Confirm calls
    // send.
    if (lease != null) AlertDialog(onDismissRequest = { api.nativePageWrites.neverSent(lease); confirmation.value = null }, title = { Text(if (pageId == null) "Import new Page?" else "Replace whole Page content?") }, text = { Text("Import this exact validated file${if (pageId == null) " as a new draft Page" else ", replacing the current content"}? Replacement preserves publication, code, domain and campaign settings. No server revision precondition prevents another write racing the final read. Unknown requests retain their original key.") }, confirmButton = { TextButton(onClick = { send(lease) }) { Text("Confirm") } }, dismissButton = { TextButton(onClick = { api.nativePageWrites.neverSent(lease); confirmation.value = null }) { Text("Cancel") } })
}
