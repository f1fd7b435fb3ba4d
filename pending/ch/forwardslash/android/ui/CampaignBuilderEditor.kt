/*
 * Shows a modal editor for one campaign draft whose state lives in a builder workspace, reached
 * through a token opened for each workspace and campaign pair. The dialog recomposes from the
 * workspace's change stream and reads a fresh view for its token on each pass. Every edit, save
 * preparation, review confirmation and discard is sent back as a workspace call keyed by that
 * token. Loading follows the host lifecycle and runs on the IO dispatcher, and the token is closed
 * when the dialog leaves composition. Closing picks the saved or dismissed callback depending on
 * whether a save acknowledgement message appeared.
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
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import ch.forwardslash.android.data.CampaignBuilderView
import ch.forwardslash.android.data.CampaignBuilderWorkspace
import ch.forwardslash.android.data.ForwardslashApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A new token is opened whenever the workspace, workspace id or campaign id changes, so a
 * different campaign gets its own workspace session.
 */
@Composable
fun CampaignBuilderEditorDialog(
  api: ForwardslashApi,
  campaignId: String,
  workspaceId: String,
  onSessionExpired: () -> Unit,
  onDismiss: () -> Unit,
  onSaved: () -> Unit,
) { val workspace = remember(api) { api.nativeCampaignBuilder }; val token = remember(workspace, workspaceId, campaignId) { workspace.open() }
  // Read so the dialog recomposes whenever the workspace reports a change
  workspace.changes.collectAsState().value
  // The local dialog state is keyed on the token, so opening another campaign resets it, for
  // example sending the tab back to "Content" and clearing any acknowledgement seen earlier.
  val view = workspace.view(token); val scope = rememberCoroutineScope(); val lifecycle = LocalLifecycleOwner.current; var discard by remember(token) { mutableStateOf<CampaignDiscardReview?>(null) }; var tab by remember(token) { mutableStateOf("Content") }; var savedAcknowledged by remember(token) { mutableStateOf(false) }; var prepare by remember(token) { mutableStateOf<String?>(null) }
  // ON_START marks the token visible and reloads, and ON_STOP hides it without unloading. The
  // direct load covers an observer added after the host has already started. Disposal removes the
  // observer before closing the token.
  DisposableEffect(workspace, token, lifecycle) { val observer = LifecycleEventObserver { _, event -> when (event) { Lifecycle.Event.ON_START -> { workspace.visibility(token, true); load(scope, workspace, token, workspaceId, campaignId) }; Lifecycle.Event.ON_STOP -> workspace.visibility(token, false); else -> Unit } }; lifecycle.lifecycle.addObserver(observer); if (lifecycle.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) load(scope, workspace, token, workspaceId, campaignId); onDispose { lifecycle.lifecycle.removeObserver(observer); workspace.close(token) } }
  // Session expiry is reported only when the workspace supplies a guard and that guard returns
  // true; a null guard suppresses the callback.
  LaunchedEffect(view.expired) { if (view.expired && workspace.expiryGuard(token)?.invoke() == true) onSessionExpired() }
  // The flag stays set once raised, even if later messages replace this one, and it only affects
  // which callback closing uses.
  LaunchedEffect(view.message) { if (view.message?.startsWith("Draft save acknowledged") == true) savedAcknowledged = true }
  // Requests are ignored while an operation is pending. Dirty edits open a discard review instead
  // of closing, so unsaved text is never dropped silently.
  val requestClose = { if (!view.pending) { if (view.dirty) requestDiscard(view, { discard = it }, "close") else close(workspace, token, onSaved, onDismiss, savedAcknowledged) } }
  // Content edits go to the workspace on every keystroke, carrying the current version; with no
  // version known, the edit is dropped. GM notes stay local until "Apply notes" and reset when the
  // draft id or version changes.
  AlertDialog(
    onDismissRequest = requestClose,
    title = { Text("Editing auto-saves") },
    text = { val draft = view.source; val edit = view.edit; Column(Modifier.verticalScroll(rememberScrollState())) { Text("No Publish is shown. Review narrative and settings; session reports are managed separately.", style = MaterialTheme.typography.bodySmall); Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) { listOf("Content","Settings").forEach { Chip(it, tab == it, enabled = !view.pending) { tab = it } } }; when { view.loading -> Text("Loading draft…"); view.error != null -> Text(view.error); draft == null || edit == null -> { Text("Open a draft to start editing."); Button(onClick = { load(scope, workspace, token, workspaceId, campaignId) }, enabled = view.writable && !view.pending) { Text("Refresh") } }; tab == "Content" -> Column { OutlinedTextField(draft.title, { workspace.updateDraftText(token, title = it, expectedVersion = view.version ?: return@OutlinedTextField); }, label = { Text("Title") }, enabled = view.writable && !view.pending, modifier = Modifier.fillMaxWidth()); OutlinedTextField(draft.narrativeMarkdown, { workspace.updateDraftText(token, narrativeMarkdown = it, expectedVersion = view.version ?: return@OutlinedTextField); }, label = { Text("Narrative Markdown") }, enabled = view.writable && !view.pending, minLines = 10, modifier = Modifier.fillMaxWidth()); Text(edit.flushTiming.ifBlank { "Changes save 400–750 ms after typing stops." }) }; else -> Column { var notes by remember(draft.id, draft.version) { mutableStateOf(draft.privateGmNotes) }; OutlinedTextField(notes, { notes = it }, label = { Text("GM notes") }, enabled = view.writable && !view.pending, modifier = Modifier.fillMaxWidth()); Button(onClick = { workspace.updateDraftText(token, privateGmNotes = notes, expectedVersion = view.version ?: return@Button) }, enabled = view.writable && !view.pending) { Text("Apply notes") } } } } },
    dismissButton = { TextButton(onClick = requestClose, enabled = !view.pending) { Text("Close") } },
    confirmButton = { TextButton(onClick = { workspace.prepareSave(token) }, enabled = view.writable) { Text("Prepare draft save") } }
  )
  // Confirmation runs in the composition scope, so it is cancelled if the dialog leaves
  // composition; cancelling clears the review through the workspace.
  view.review?.let { r -> AlertDialog(onDismissRequest = { workspace.cancelReview(token) }, title = { Text(if (r.kind == "save") "Review draft save" else "Review original request") }, text = { Column(Modifier.heightIn(max = 500.dp).verticalScroll(rememberScrollState())) { Text(r.name); Text("Original version: ${r.expectedVersion}"); Text(r.summary) } }, confirmButton = { TextButton({ scope.launch { workspace.confirmReview(token, r) } }, enabled = !view.pending) { Text("Confirm") } }, dismissButton = { TextButton({ workspace.cancelReview(token) }, enabled = !view.pending) { Text("Cancel") } }) }
  // Confirming passes the stored review to the workspace; only dismissal or "Keep editing" clears
  // the local discard state here.
  discard?.let { AlertDialog(onDismissRequest = { discard = null }, title = { Text("Discard unsaved changes?") }, text = { Text("The newer draft will replace local text.") }, confirmButton = { TextButton(onClick = { workspace.discard(token, it) }) { Text("Discard") } }, dismissButton = { TextButton(onClick = { discard = null }) { Text("Keep editing") } }) }
  // When the preparation panel finishes, it clears its state and reloads the draft so the editor
  // shows what was prepared.
  prepare?.let { CampaignDraftPreparationPanel(api, it, onSessionExpired) { prepare = null; load(scope, workspace, token, workspaceId, campaignId) } }
}
/**
 * The launch uses the dialog's scope while the workspace load itself runs on the IO dispatcher;
 * discardEdits defaults to false, so local edits are kept.
 */
private fun load(scope: CoroutineScope, workspace: CampaignBuilderWorkspace, token: String, workspaceId: String, campaignId: String, discardEdits: Boolean = false) { scope.launch { withContext(Dispatchers.IO) { workspace.load(token, workspaceId, campaignId, discardEdits) } } }
/**
 * The token is closed before either callback runs, and the callback is onSaved only when a save
 * acknowledgement was seen.
 */
private fun close(workspace: CampaignBuilderWorkspace, token: String, onSaved: () -> Unit, onDismiss: () -> Unit, acknowledged: Boolean) { workspace.close(token); if (acknowledged) onSaved() else onDismiss() }
/**
 * A review is built only when scope, source and edit are all present; if any is null, nothing is
 * set, so a dirty close request neither closes nor prompts.
 */
private fun requestDiscard(view: CampaignBuilderView, set: (CampaignDiscardReview?) -> Unit, action: String) { val scope = view.scope; val source = view.source; val edit = view.edit; if (scope != null && source != null && edit != null) set(CampaignDiscardReview(action, scope, source, edit)) }
