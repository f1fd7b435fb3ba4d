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

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
  // example sending the section back to "Content" and clearing any acknowledgement seen earlier.
  val view = workspace.view(token); val scope = rememberCoroutineScope(); val lifecycle = LocalLifecycleOwner.current; val discard = remember(token) { mutableStateOf<CampaignDiscardReview?>(null) }; val tab = remember(token) { mutableStateOf("Content") }; val savedAcknowledged = remember(token) { mutableStateOf(false) }; val prepare = remember(token) { mutableStateOf<String?>(null) }
  // ON_START marks the token visible and reloads, and ON_STOP hides it without unloading. The
  // direct load covers an observer added after the host has already started. Disposal removes the
  // observer before closing the token (CampaignBuilderEditorDispose).
  DisposableEffect(workspace, token, lifecycle) { val observer = LifecycleEventObserver { _, event -> when (event) { Lifecycle.Event.ON_START -> { workspace.visibility(token, true); load(scope, workspace, token, workspaceId, campaignId) }; Lifecycle.Event.ON_STOP -> workspace.visibility(token, false); else -> Unit } }; lifecycle.lifecycle.addObserver(observer); if (lifecycle.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) { workspace.visibility(token, true); load(scope, workspace, token, workspaceId, campaignId) }; CampaignBuilderEditorDispose(lifecycle, observer, workspace, token) }
  // Session expiry is reported only when the workspace supplies a guard and that guard returns
  // true; a null guard suppresses the callback.
  LaunchedEffect(view.expired) { if (view.expired && workspace.expiryGuard(token)?.invoke() == true) onSessionExpired() }
  // The flag stays set once raised, even if later messages replace this one, and it only affects
  // which callback closing uses.
  LaunchedEffect(view.message) { if (view.message?.startsWith("Draft save acknowledged") == true) savedAcknowledged.value = true }
  // Dirty edits open a discard review instead of closing (requestClose), so unsaved text is never
  // dropped silently.
  AlertDialog(
    onDismissRequest = { requestClose(view, discard, workspace, token, onSaved, onDismiss, savedAcknowledged) },
    title = { Text("Campaign builder") },
    text = { CampaignBuilderEditorDialogContent(view, tab, workspace, token, prepare, api, workspaceId, campaignId, scope, discard) },
    dismissButton = { CampaignBuilderCloseButton(view, discard, workspace, token, savedAcknowledged, onSaved, onDismiss)() },
    confirmButton = { TextButton(onClick = { workspace.prepareSave(token) }, enabled = view.writable && !view.pending) { Text("Prepare draft save") } }
  )
  // Confirmation runs in the composition scope (the send itself on the IO dispatcher), so it is
  // cancelled if the dialog leaves composition; cancelling clears the review through the workspace.
  view.review?.let { r -> AlertDialog(onDismissRequest = { workspace.cancelReview(token) }, title = { Text(if (r.kind == "save") "Review draft save" else "Review original request") }, text = { Column(Modifier.heightIn(max = 500.dp).verticalScroll(rememberScrollState())) { Text(r.sourceName); Text("Original version: ${r.sourceVersion}"); Text(r.summary) } }, confirmButton = { TextButton({ scope.launch { confirmReview(workspace, token, r) } }, enabled = !view.pending) { ReviewButtonLabel(r) } }, dismissButton = { TextButton({ workspace.cancelReview(token) }, enabled = !view.pending) { Text("Cancel") } }) }
  // Confirming resets the edit to the reviewed source through the workspace; dismissal or "Keep
  // editing" only clears the local discard state.
  discard.value?.let { d -> AlertDialog(onDismissRequest = { discard.value = null }, title = { Text("Discard unsaved changes?") }, text = { Text("The newer draft will replace local text.") }, confirmButton = { DiscardReviewButton(discard, workspace, token, d, savedAcknowledged, onSaved, onDismiss, scope, workspaceId, campaignId)() }, dismissButton = { TextButton(onClick = { discard.value = null }) { Text("Keep editing") } }) }
  // When the preparation panel finishes, it clears its state and reloads the draft so the editor
  // shows what was prepared.
  prepare.value?.let { CampaignDraftPreparationPanel(api, it, onSessionExpired) { prepare.value = null; load(scope, workspace, token, workspaceId, campaignId) } }
}
/**
 * The launch uses the dialog's scope while the workspace load itself (CampaignBuilderEditorLoader)
 * runs on the IO dispatcher; discardEdits defaults to false, so local edits are kept.
 */
internal fun load(scope: CoroutineScope, workspace: CampaignBuilderWorkspace, token: String, workspaceId: String, campaignId: String, discardEdits: Boolean = false) { scope.launch { withContext(Dispatchers.IO) { CampaignBuilderEditorLoader(workspace, token, workspaceId, campaignId, discardEdits).run() } } }
/**
 * The token is closed before either callback runs, and the callback is onSaved only when a save
 * acknowledgement was seen.
 */
internal fun close(workspace: CampaignBuilderWorkspace, token: String, onSaved: () -> Unit, onDismiss: () -> Unit, acknowledged: Boolean) { workspace.close(token); if (acknowledged) onSaved() else onDismiss() }
/**
 * Requests are ignored while an operation is pending. Dirty edits open a discard review instead of
 * closing.
 */
internal fun requestClose(view: CampaignBuilderView, discard: MutableState<CampaignDiscardReview?>, workflow: CampaignBuilderWorkspace, token: String, onClosed: () -> Unit, onDismiss: () -> Unit, acknowledged: MutableState<Boolean>) { if (!view.pending) { if (view.dirty) discard.requestDiscard(view, "close") else close(workflow, token, onClosed, onDismiss, acknowledged.value) } }
/**
 * A review is built only when scope, source and edit are all present; if any is null, nothing is
 * set, so a dirty close request neither closes nor prompts.
 */
internal fun MutableState<CampaignDiscardReview?>.requestDiscard(view: CampaignBuilderView, action: String) { val scope = view.scope; val source = view.source; val edit = view.edit; if (scope != null && source != null && edit != null) value = CampaignDiscardReview(action, scope, source, edit) }
