/*
 * Renders a Compose screen that lists a workspace's webhook subscriptions, lets the user create,
 * re-enable or delete them, and shows a newly issued signing secret for a short time. Before any
 * server call, each coroutine rechecks workspace membership through the profile. Each coroutine
 * also compares the visibility generation it captured at launch with the current one, so results
 * that arrive after the view stopped or left are dropped. Shared state lives in
 * WebhookSettingsState, while the dialogs and a reload counter are local, and bumping the counter
 * reruns load. A write whose outcome cannot be confirmed stays in state.pending and blocks other
 * changes until the same command is retried or the hold is released after a reviewed load.
 */
package ch.forwardslash.android.ui

import android.content.ClipData
import android.os.PersistableBundle
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.findViewTreeLifecycleOwner
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.WebhookCommand
import ch.forwardslash.android.data.canCopyWebhookSecret
import ch.forwardslash.android.data.canReleaseWebhookHold
import ch.forwardslash.android.data.canStartWebhookCommand
import ch.forwardslash.android.data.parseNativeWebhooks
import ch.forwardslash.android.data.parseWebhookReceipt
import ch.forwardslash.android.data.retainWebhookCommand
import ch.forwardslash.android.data.webhookWorkspaceEligible
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun WebhookSettingsScreen(
    api: ForwardslashApi,
    workspaceId: String,
    state: WebhookSettingsState,
    onSessionExpired: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Coroutines from load and write run in this composition-bound scope; when the screen leaves
    // composition they are cancelled, and their finally blocks still reset loading and busy.
    val scope = rememberCoroutineScope()
    // The Compose clipboard is used only by clearSecret, to read back and blank the text; copying
    // goes through the platform manager below.
    val clipboard = LocalClipboardManager.current
    // The platform ClipboardManager is used for copying because it accepts a full ClipData whose
    // description can carry extras.
    val sensitiveClipboard = LocalContext.current.getSystemService(android.content.ClipboardManager::class.java)
    // When the view has no lifecycle owner, no observer is registered, and only onDispose marks
    // the view hidden.
    val lifecycleOwner = LocalView.current.findViewTreeLifecycleOwner()
    // A non-null value shows the confirmation dialog for that command; write and Cancel reset it
    // to null.
    var confirmation by remember { mutableStateOf<WebhookCommand?>(null) }
    var releaseOpen by remember { mutableStateOf(false) }
    // This is a key of the LaunchedEffect that calls load, so incrementing it after a confirmed
    // write or a released hold triggers a fresh load.
    var reload by remember { mutableStateOf(0) }

    // Drops the in-memory secret and empties the clipboard if it still holds the copied secret.
    fun clearSecret() {
        val copied = state.copiedSecret
        if (copied != null) {
            // The clipboard is blanked only if it still holds exactly the copied secret, so text
            // the user copied afterwards is left alone, while the in-memory copies are dropped
            // either way.
            if (clipboard.getText()?.text == copied) {
                clipboard.setText(AnnotatedString(""))
            }
        }
        // All four fields are cleared together so that the secret never outlives the id and
        // command that canCopyWebhookSecret checks it against.
        state.copiedSecret = null
        state.secret = null
        state.secretId = null
        state.secretCommand = null
    }

    // With reviewHold, a still-held request is marked reviewed and the release dialog opens.
    fun load(reviewHold: Boolean = false) {
        // Skipping while hidden, loading or busy means two loads never overlap and a load never
        // runs during a write.
        if (!state.visible || state.loading || state.busy) return
        // The held command is captured before the fetch, so it counts as reviewed only if the same
        // command is still pending when the load completes.
        val held = state.pending
        // Stopping and disposal increment the generation, so a coroutine from an earlier visible
        // period fails the check even if the view has since become visible again.
        val generation = state.visibilityGeneration
        state.loading = true
        // Dropping fresh and authorized disables every change control through canChange until this
        // load succeeds; clearing reviewed stops an older review from approving a release.
        state.fresh = false
        state.authorized = false
        state.reviewed = null
        state.error = null
        scope.launch {
            try {
                val profile = withContext(Dispatchers.IO) { api.currentUser() }
                // An expired session triggers the callback but does not return here; the
                // eligibility check below decides whether the load goes on.
                if (profile.status == 401) onSessionExpired()
                // For example, generation 3 is captured, ON_STOP raises it to 4, and the result is
                // dropped; loading is still reset in the finally block.
                if (!state.visible || state.visibilityGeneration != generation) return@launch
                // When membership is not eligible, authorized stays false and the previous
                // snapshot stays shown, but any disclosed secret is dropped.
                if (!webhookWorkspaceEligible(profile, workspaceId)) {
                    clearSecret()
                    state.error = profile.message
                        ?: "Refresh an active membership in this workspace before managing webhooks."
                    return@launch
                }
                // Authorized reflects only the membership check; write refuses to run without it.
                state.authorized = true
                val response = withContext(Dispatchers.IO) { api.getNativeWebhooks() }
                if (response.status == 401) onSessionExpired()
                if (!state.visible || state.visibilityGeneration != generation) return@launch
                val parsed = parseNativeWebhooks(response)
                if (parsed == null) {
                    clearSecret()
                    // A 403 or 404 removes the list and revokes authorization, while other
                    // failures keep the old snapshot on screen with fresh left false, so it is
                    // read-only.
                    if (response.status == 403 || response.status == 404) {
                        state.snapshot = null
                        state.authorized = false
                    }
                    state.error = response.message
                        ?: "Webhooks could not be refreshed. Previous subscriptions remain read-only."
                    return@launch
                }
                state.snapshot = parsed
                // Fresh becomes true only after a successful parse, and together with authorized
                // it enables changes.
                state.fresh = true
                // A secret from an earlier create survives only if canCopyWebhookSecret still
                // accepts its id and command against the new list, with freshness passed as true.
                if (state.secret != null &&
                    !canCopyWebhookSecret(
                        state.secretId,
                        state.secretCommand,
                        parsed,
                        true,
                    )
                ) {
                    clearSecret()
                }
                // Only the Load current webhooks action passes reviewHold; the release dialog then
                // opens with the captured command marked reviewed.
                if (reviewHold && held != null && state.pending == held) {
                    state.reviewed = held
                    releaseOpen = true
                }
            } finally {
                // Runs on early returns, exceptions and cancellation alike, so loading is never
                // left set.
                state.loading = false
            }
        }
    }

    fun write(command: WebhookCommand) {
        // With no hold, any command may proceed. While a command is held, only that same command
        // may run, and only if it is a create, which is the retry path. For example, with a held
        // delete every write returns here; with a held create X, write(X) proceeds and write(Y)
        // returns.
        val pending = state.pending
        if (
            !state.authorized || state.loading || state.busy ||
            (pending != null && pending != command) ||
            (pending != null && command.action != "create")
        ) {
            return
        }
        // Only new commands are checked against the current snapshot and its freshness; a retry of
        // the held command skips this check and the re-fetch below.
        if (
            pending == null &&
            !canStartWebhookCommand(command, state.snapshot, state.fresh, false)
        ) {
            confirmation = null
            state.error = "Refresh and review this webhook before changing it."
            return
        }

        // The command is held before any network call, so an unknown outcome keeps it captured.
        // Dropping fresh forces a reload before the next change, and clearing the secret stops an
        // older one from showing during this write.
        state.pending = command
        state.reviewed = null
        state.busy = true
        state.fresh = false
        state.error = null
        state.notice = null
        confirmation = null
        clearSecret()
        val generation = state.visibilityGeneration
        scope.launch {
            // This records whether the mutating request was issued; the finally block releases a
            // new command's hold only while it is still false.
            var sent = false
            try {
                val profile = withContext(Dispatchers.IO) { api.currentUser() }
                if (profile.status == 401) onSessionExpired()
                // A return before the request leaves sent false, so the finally block frees a new
                // command, while a retry keeps its hold.
                if (!state.visible || state.visibilityGeneration != generation) return@launch
                if (!webhookWorkspaceEligible(profile, workspaceId)) {
                    state.authorized = false
                    state.error = profile.message
                        ?: "Current workspace membership could not be confirmed. The webhook request was not sent."
                    return@launch
                }
                // A new command is checked again against a freshly fetched list, with freshness
                // equal to whether that list parsed.
                if (pending == null) {
                    val latest = withContext(Dispatchers.IO) { api.getNativeWebhooks() }
                    if (latest.status == 401) onSessionExpired()
                    if (!state.visible || state.visibilityGeneration != generation) return@launch
                    val latestSnapshot = parseNativeWebhooks(latest)
                    if (!canStartWebhookCommand(
                            command,
                            latestSnapshot,
                            latestSnapshot != null,
                            false,
                        )
                    ) {
                        // On rejection the fetched list replaces the old one only if it parsed;
                        // fresh is still false, so the user must refresh before trying again.
                        state.snapshot = latestSnapshot ?: state.snapshot
                        state.error = latest.message
                            ?: "The subscription or event catalog changed. Refresh and review again. The webhook request was not sent."
                        return@launch
                    }
                    state.snapshot = latestSnapshot
                }
                // This is set before the request, so a failure or cancellation during the call
                // leaves the hold in place as an unconfirmed outcome.
                sent = true
                val response = withContext(Dispatchers.IO) {
                    // A create sends the idempotency key fixed when it was reviewed, and because
                    // the held command is reused, a retry sends the same key.
                    executeWebhookCommand(api, command)
                }
                // There is no visibility check after the mutating response, so the receipt still
                // resolves the hold after the view left; only showing the secret depends on the
                // generation.
                if (response.status == 401) onSessionExpired()
                // The receipt is parsed against this exact command and workspace; a null result
                // means the outcome is unconfirmed.
                val receipt = parseWebhookReceipt(response, command, workspaceId)
                if (receipt != null) {
                    state.pending = null
                    if (command.action == "create") {
                        state.url = ""
                        state.selectedEvents = emptySet()
                        // A signing secret that arrives after the view stopped or left is never
                        // put into state.
                        if (state.visible && state.visibilityGeneration == generation) {
                            state.secret = receipt.signingSecret
                            state.secretId = receipt.id
                            state.secretCommand = command
                        }
                    }
                    state.notice = when (command.action) {
                        "create" -> "Webhook created."
                        "reenable" -> "Webhook enabled and failure state cleared."
                        else -> "Webhook deleted."
                    }
                    // This triggers a reload through the LaunchedEffect; load needs busy to be
                    // false, which the finally block below ensures.
                    reload++
                } else {
                    // retainWebhookCommand decides from the status, the error code and whether
                    // this was a retry if the hold stays; if it returns false, the command is
                    // released and only the error remains.
                    if (!retainWebhookCommand(response.status, response.errorCode, pending != null)) {
                        state.pending = null
                    }
                    state.error = response.message
                        ?: "The webhook change is unconfirmed. Review the captured request before another change."
                }
            } finally {
                // Only a new command that never reached the mutating request is freed here;
                // retries and sent requests keep their hold.
                if (!sent && pending == null && state.pending == command) state.pending = null
                state.busy = false
            }
        }
    }

    // The effect is keyed on the owner and the state, so a new owner or state object registers a
    // new observer, and the old one is disposed with the same cleanup.
    DisposableEffect(lifecycleOwner, state) {
        state.visible = true
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP, Lifecycle.Event.ON_DESTROY -> {
                    // Stopping increments the generation and drops authorization, freshness and
                    // the secret, so in-flight coroutines discard their results and the screen
                    // needs a fresh load.
                    state.visibilityGeneration += 1
                    state.visible = false
                    state.fresh = false
                    state.authorized = false
                    clearSecret()
                }
                // A lifecycle observer is brought up to the current state when added, so an
                // already started owner also delivers ON_START here. That load and the
                // LaunchedEffect's load may coincide, and the second call returns on the loading
                // guard.
                Lifecycle.Event.ON_START -> {
                    state.visible = true
                    load()
                }
                else -> Unit
            }
        }
        lifecycleOwner?.lifecycle?.addObserver(observer)
        // Disposal can happen without ON_STOP, for example when the screen leaves composition, so
        // the stop cleanup is repeated here.
        onDispose {
            lifecycleOwner?.lifecycle?.removeObserver(observer)
            state.visibilityGeneration += 1
            state.visible = false
            state.fresh = false
            state.authorized = false
            clearSecret()
        }
    }

    // This reruns when the API, the workspace or the reload counter changes; a call made during a
    // load or write returns without effect.
    LaunchedEffect(api, workspaceId, reload) {
        load()
    }

    // The disclosed secret is dropped one minute after it appears.
    LaunchedEffect(state.secret) {
        if (state.secret != null) {
            delay(60_000)
            clearSecret()
        }
    }

    // Every field, checkbox and review button needs an authorized, fresh, idle screen with no held
    // command.
    val canChange = state.authorized && state.fresh && !state.loading && !state.busy && state.pending == null

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                "Webhooks",
                style = MaterialTheme.typography.headlineSmall,
            )
            // Refresh stays usable while a command is held, so the user can reload the list
            // without releasing the hold.
            TextButton(
                enabled = !state.loading && !state.busy,
                onClick = { load() },
            ) { Text("Refresh") }
        }
        Text(
            "Send selected workspace events to an HTTPS endpoint. The server validates outbound destinations. This view does not send test deliveries.",
        )

        if (state.loading || state.busy) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        state.error?.let { FsBanner(it, isError = true) }
        state.notice?.let { FsBanner(it) }

        // A held command shows a warning together with the actions for reviewing or retrying it.
        state.pending?.let { ambiguous ->
            FsBanner(
                if (ambiguous.action == "create") {
                    "Webhook creation is unconfirmed. Its original endpoint, events and retry key remain captured. A refreshed list is not proof of the outcome."
                } else {
                    "This webhook change is unconfirmed. It will not be resent automatically. A refreshed subscription is not proof of the outcome."
                },
            )
            // Only a create can be retried, because write rejects a held command of any other
            // action.
            if (ambiguous.action == "create") {
                TextButton(
                    enabled = state.authorized && !state.loading && !state.busy,
                    onClick = { write(ambiguous) },
                ) { Text("Verify and retry same request") }
            }
            // This load marks the held command as reviewed on success and opens the release
            // dialog.
            TextButton(enabled = !state.loading && !state.busy, onClick = { load(reviewHold = true) }) {
                Text("Load current webhooks")
            }
        }

        if (state.secret != null) {
            FsCard {
                Text("New signing secret", style = MaterialTheme.typography.titleMedium)
                Text("Copy within one minute while this view remains open. It is kept only in memory, cleared on leaving or backgrounding, and cannot be recovered from the subscription list.")
                // The same check is repeated inside onClick because the state can change between
                // composition and the click.
                TextButton(
                    enabled = canCopyWebhookSecret(state.secretId, state.secretCommand, state.snapshot, state.fresh) &&
                        !state.busy && !state.loading,
                    onClick = {
                        if (state.secret != null &&
                            canCopyWebhookSecret(state.secretId, state.secretCommand, state.snapshot, state.fresh) &&
                            !state.busy && !state.loading
                        ) {
                            state.secret?.let { secret ->
                                val clip = ClipData.newPlainText("Webhook signing secret", secret)
                                // Marks the clip as sensitive so the system hides its preview.
                                clip.description.extras = PersistableBundle().apply {
                                    putBoolean("android.content.extra.IS_SENSITIVE", true)
                                }
                                sensitiveClipboard?.setPrimaryClip(clip)
                                // The copied value is kept so clearSecret can tell whether the
                                // clipboard still holds it.
                                state.copiedSecret = secret
                            }
                            state.notice = "Signing secret copied for this open view."
                        }
                    },
                ) { Text("Copy secret") }
            }
        }

        FsCard {
            Text("New webhook", style = MaterialTheme.typography.titleMedium)
            OutlinedTextField(
                value = state.url,
                onValueChange = { state.url = it },
                label = { Text("HTTPS endpoint") },
                enabled = canChange,
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // The checkboxes come from the snapshot's event catalog. Selections stay in state when
            // the catalog changes and are checked by canStartWebhookCommand when the command is
            // written.
            state.snapshot?.events.orEmpty().forEach { event ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = event in state.selectedEvents,
                        onCheckedChange = { checked ->
                            state.selectedEvents =
                                if (checked) state.selectedEvents + event else state.selectedEvents - event
                        },
                        enabled = canChange,
                    )
                    Text(event)
                }
            }
            // Each press builds the command with a new UUID key and no webhook id; once written
            // and held, that key is reused by retries.
            TextButton(
                enabled = canChange,
                onClick = {
                    confirmation = WebhookCommand(
                        "create",
                        null,
                        state.url,
                        state.selectedEvents.toList(),
                        UUID.randomUUID().toString(),
                        null,
                    )
                },
            ) { Text("Review new webhook") }
        }

        // The message appears only when a list loaded with zero items; with a null snapshot
        // nothing is shown.
        if (state.snapshot?.items?.isEmpty() == true) {
            Text("There are no webhook subscriptions in this workspace.")
        }
        state.snapshot?.items?.forEach { webhook ->
            FsCard {
                Text(webhook.url, style = MaterialTheme.typography.titleMedium)
                // For example, a webhook with active true but a disabledAt value shows as
                // Inactive.
                Text(if (webhook.active && webhook.disabledAt == null) "Active" else "Inactive")
                Text(webhook.events.joinToString(", ").ifEmpty { "No stored event names" })
                Text("${webhook.failureCount} consecutive failures")
                webhook.disabledAt?.let { Text("Disabled: $it") }
                Text("Created: ${webhook.createdAt}")
                Text("Last delivered: ${webhook.lastDeliveredAt ?: "No recorded delivery"}")
                Text("Last failed: ${webhook.lastFailedAt ?: "No recorded failure"}")
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Re-enable is offered when the webhook is inactive, disabled or has any
                    // failures, for example an active webhook with a failureCount of 2.
                    if (!webhook.active || webhook.disabledAt != null || webhook.failureCount > 0) {
                        TextButton(
                            enabled = canChange,
                            onClick = {
                                confirmation = WebhookCommand("reenable", webhook.id, null, emptyList(), null, webhook)
                            },
                        ) { Text("Re-enable") }
                    }
                    TextButton(
                        enabled = canChange,
                        onClick = {
                            confirmation = WebhookCommand("delete", webhook.id, null, emptyList(), null, webhook)
                        },
                    ) { Text("Delete") }
                }
            }
        }

        Text("Endpoint/event editing, delivery history and signing-secret rotation are not provided here. Held requests stay in memory for this signed-in workspace; process-death recovery remains unverified.")
    }

    // Dismissing is blocked while a write runs, and Confirm follows canChange, so it disables if a
    // load starts while the dialog is open.
    confirmation?.let { captured ->
        AlertDialog(
            onDismissRequest = { if (!state.busy) confirmation = null },
            title = {
                Text(
                    when (captured.action) {
                        "create" -> "Create webhook?"
                        "reenable" -> "Re-enable webhook?"
                        else -> "Delete webhook?"
                    },
                )
            },
            text = {
                Text(
                    when (captured.action) {
                        "create" -> "Send the selected workspace events to ${captured.url}? The server generates a signing secret, which can only be copied from this open view."
                        "reenable" -> "Re-enable ${captured.baseline?.url} and clear its failure state? This changes the latest server record with no server revision precondition. An uncertain outcome will remain held without replay."
                        else -> "Delete the subscription to ${captured.baseline?.url}? This cannot be undone here and has no server revision precondition. An uncertain outcome will remain held without replay."
                    },
                )
            },
            confirmButton = {
                TextButton(
                    enabled = canChange,
                    onClick = { write(captured) },
                ) { Text("Confirm") }
            },
            dismissButton = {
                TextButton(
                    enabled = !state.busy,
                    onClick = { confirmation = null },
                ) { Text("Cancel") }
            },
        )
    }

    // The dialog is drawn only while a command is held, even if releaseOpen is still true.
    if (releaseOpen && state.pending != null) {
        AlertDialog(
            onDismissRequest = { if (!state.busy) releaseOpen = false },
            title = { Text("Release this webhook hold?") },
            text = {
                Text(
                    "Release the local hold only if the outcome has been checked. The original outcome remains unconfirmed.",
                )
            },
            confirmButton = {
                TextButton(
                    enabled = canReleaseWebhookHold(
                        state.pending,
                        state.reviewed,
                        state.fresh && state.authorized,
                        state.busy || state.loading,
                    ),
                    onClick = {
                        if (canReleaseWebhookHold(
                                state.pending,
                                state.reviewed,
                                state.fresh && state.authorized,
                                state.busy || state.loading,
                            )
                        ) {
                            // Releasing clears the hold and the review and drops freshness, and
                            // the reload leaves changes disabled until a new load succeeds.
                            state.pending = null
                            state.reviewed = null
                            state.fresh = false
                            releaseOpen = false
                            state.notice = "Local webhook hold released. The original outcome remains unconfirmed."
                            reload += 1
                        }
                    },
                ) { Text("Release local hold") }
            },
            dismissButton = {
                TextButton(
                    enabled = !state.busy,
                    onClick = { releaseOpen = false },
                ) { Text("Keep held") }
            },
        )
    }
}
