/*
 * Shows a dialog for preparing campaign drafts against a workspace taken from the API, keyed by a
 * session token. Each recomposition reads a fresh view snapshot from the workspace, and all
 * buttons and fields are enabled or disabled from that snapshot's writable, busy, preview and
 * review values. User actions call the workspace, mostly on the IO dispatcher, and the workspace's
 * change revision then recomposes the panel. Lifecycle events tell the workspace when the panel is
 * visible and trigger reloads. A second dialog appears on top whenever the view holds a pending
 * review.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import ch.forwardslash.android.data.CampaignDraftWorkspace
import ch.forwardslash.android.data.ForwardslashApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Clamps a requested page index to the range from 0 to the last page that holds items. For
 * example, with count 25 and size 10, the last page is 24 / 10 = 2, so a request for 5 becomes 2.
 * With count 0, (−1) / 10 truncates to 0, so page 0 is returned.
 */
internal fun campaignDraftPage(requested: Int, count: Int, size: Int): Int {
    // Throws IllegalArgumentException for a size of zero or less or a negative count, because the
    // division and the range below depend on both.
    require(size > 0 && count >= 0)
    return requested.coerceIn(0, maxOf(0, (count - 1) / size))
}

@Composable
internal fun CampaignDraftPreparationPanel(
    api: ForwardslashApi,
    token: String,
    onSessionExpired: () -> Unit,
    onClose: () -> Unit
) {
    val workspace = api.nativeCampaignDrafts
    val changes by workspace.changes.collectAsState()
    // Reading the revision recomposes the panel whenever the workspace changes.
    changes
    // The view is re-read on every recomposition, so every enabled flag and text below reflects
    // the latest workspace state.
    val view = workspace.view(token)
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    var draftPage by remember(token) { mutableStateOf(0) }

    // Runs blocking workspace calls off the main thread.
    fun run(action: () -> Unit) {
        // The coroutine belongs to the composition scope, so pending actions are cancelled when
        // the panel leaves composition.
        scope.launch { withContext(Dispatchers.IO) { action() } }
    }

    // Visibility is turned on at ON_START and off at ON_STOP and on disposal, which also closes the
    // token (CampaignDraftPreparationDispose). This keeps the workspace's visibility flag from
    // staying on after the panel is gone.
    DisposableEffect(workspace, token, lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> {
                    workspace.visibility(token, true)
                    run { workspace.load(token) }
                }
                Lifecycle.Event.ON_STOP -> workspace.visibility(token, false)
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            workspace.visibility(token, true)
            run { workspace.load(token) }
        }
        CampaignDraftPreparationDispose(lifecycleOwner, observer, workspace, token)
    }
    // Keyed on the expired flag, so this runs once each time that flag changes. When expiryGuard
    // returns null nothing happens. Otherwise onSessionExpired is called only if the returned
    // function yields true.
    LaunchedEffect(view.expired) {
        if (view.expired) {
            val redirect = workspace.expiryGuard(token) ?: return@LaunchedEffect
            if (redirect()) onSessionExpired()
        }
    }
    // Both the dialog's dismiss request and the Close button go through here, and the panel leaves
    // only when the workspace agrees to close.
    fun close() = closeCampaignDraftPanel(workspace, token, onClose)
    AlertDialog(
        onDismissRequest = ::close,
        title = { Text("Campaign Draft Preparation") },
        text = {
            Column(
                modifier = androidx.compose.ui.Modifier
                    .heightIn(max = 500.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                Text("Generate one draft email per recipient of the saved audience. Nothing is approved or sent.")
                if (view.expired) Text("Sign in again to continue draft preparation.")
                // The input comes from the saved builder: its subject and sender.
                view.input?.let { input ->
                    val content = JSONObject(input.content).optJSONObject("")
                    Text("Subject: ${content?.optString("subject").orEmpty()}")
                    Text("Sender: ${input.sender}")
                }
                Button(
                    enabled = view.writable && !view.busy,
                    onClick = { run { workspace.preview(token) } }
                ) { Text("Preview recipients") }
                view.preview?.let { preview ->
                    Text("${preview.count} recipients" + preview.counts.entries.filter { it.key != "recipients" }
                        .joinToString("") { " · ${it.value} ${it.key}" })
                }
                view.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                view.message?.let { Text(it) }
                if (view.held) TextButton(enabled = !view.busy, onClick = { workspace.recover(token) }) { Text("Replay original generation") }
                if (view.held) TextButton(enabled = !view.busy, onClick = { run { workspace.reviewRelease(token) } }) { Text("Review tracking release") }
                // After an acknowledged generation (or a release) a separate read ends the tracking.
                if (view.needsRead) TextButton(enabled = !view.busy, onClick = { run { workspace.load(token) } }) { Text("Read current drafts") }
                Text("Prepared Drafts")
                // The page is re-clamped on every composition, so a shrinking list still shows
                // items. For example, with draftPage 2 and 15 drafts, page 1 is shown, while
                // draftPage itself keeps its value.
                val rows = view.drafts?.rows?.let { emails -> (0 until emails.length()).map(emails::getJSONObject) }.orEmpty()
                val page = campaignDraftPage(draftPage, rows.size, 10)
                rows.drop(page * 10).take(10).forEach { draft ->
                    Text("${draft.optString("email", draft.optString("id"))}: ${draft.optString("subject")}")
                }
                Row {
                    TextButton(
                        enabled = page > 0,
                        onClick = { draftPage = page - 1 }
                    ) { Text("Previous") }
                    TextButton(
                        enabled = (page + 1) * 10 < rows.size,
                        onClick = { draftPage = page + 1 }
                    ) { Text("Next") }
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = view.writable && view.preview != null && !view.busy,
                onClick = { workspace.prepare(token) }
            ) { Text("Prepare") }
        },
        dismissButton = {
            TextButton(enabled = !view.busy, onClick = CampaignDraftCloseAction(workspace, token, onClose)) { Text("Close") }
        }
    )
    // Copied to a local value so the smart cast to non-null holds inside the dialog lambdas.
    val review = view.review
    if (review != null) {
        AlertDialog(
            onDismissRequest = { workspace.cancelReview(token) },
            title = { Text(if (review.kind == "release") "Release local tracking?" else "Review draft generation") },
            text = {
                Column(Modifier.heightIn(max = 500.dp).verticalScroll(rememberScrollState())) {
                    Text(review.summary)
                    // Only the "generate" kind shows the full input content. Any other kind,
                    // including "release", shows just the summary.
                    if (review.kind == "generate") {
                        Text("Complete reviewed content: ${view.input?.content}")
                    }
                }
            },
            confirmButton = { CampaignDraftPreparationButton(scope, workspace, token, review, view)() },
            dismissButton = {
                TextButton(enabled = !view.busy, onClick = { workspace.cancelReview(token) }) { Text("Cancel") }
            }
        )
    }
}

/** Leaves the panel only when the workspace agrees to close the token. */
internal fun closeCampaignDraftPanel(workflow: CampaignDraftWorkspace, token: String, onClose: () -> Unit) {
    if (workflow.close(token)) onClose()
}

/** Runs a blocking workspace call (CampaignDraftPreparationAction) off the main thread in scope. */
internal fun runCampaignDraftPreparation(scope: CoroutineScope, action: () -> Unit) {
    scope.launch { withContext(Dispatchers.IO) { CampaignDraftPreparationAction(action).run() } }
}
