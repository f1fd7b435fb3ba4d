/*
 * Renders the guest dialer access card: loading grants, retrying a held guest action, listing
 * grants with their actions, and showing the receipt of a confirmed action with its one-time link.
 * All state lives in MutableState holders owned by the caller, and work is launched on the
 * caller's scope. Refresh and retry reload the grant list into access and raise fresh. A grant's
 * action button only stages a command in confirmation, while retry sends the held pending command.
 * Copying a returned link depends on fresh, on the loading and busy flags, and on
 * guestDialerLinkCanCopy matching the receipt against the reloaded grant.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.ForwardslashApiException
import ch.forwardslash.android.data.GuestDialerAccess
import ch.forwardslash.android.data.GuestDialerCommand
import ch.forwardslash.android.data.GuestDialerReceipt
import ch.forwardslash.android.data.formatTaskDueAt
import ch.forwardslash.android.data.guestDialerAllowedActions
import ch.forwardslash.android.data.guestDialerLinkCanCopy

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Must run inside a Column. The busy flag is read from busy but changed only through
 * onBusyChanged, so the caller must keep the two in step. The enabled flag gates grant actions and
 * link creation, while parentEnabled gates Refresh and Retry.
 */
@Composable
private fun ColumnScope.GuestDialerFsCardContent(
    canManage: Boolean,
    loading: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    fresh: MutableState<Boolean>,
    error: MutableState<String?>,
    scope: CoroutineScope,
    api: ForwardslashApi,
    workspaceId: String,
    onSessionExpired: () -> Unit,
    access: MutableState<GuestDialerAccess?>,
    listId: MutableState<String?>,
    parentEnabled: Boolean,
    pending: GuestDialerCommand?,
    notice: MutableState<String?>,
    pendingJson: MutableState<String?>,
    confirmation: MutableState<GuestDialerCommand?>,
    receipt: MutableState<GuestDialerReceipt?>,
    onBusyChanged: (Boolean) -> Unit,
    creating: MutableState<Boolean>,
    enabled: Boolean,
    clipboard: ClipboardManager,
) {
                                    Text("Guest dialer access", style = MaterialTheme.typography.titleMedium)
                    Text("Give a guest reusable access to a checked list without workspace membership. Anyone holding the link may open that guest dialer until access expires or is revoked.")
                    if (!canManage) Text("Workspace admins and owners manage guest access.")
                    // One bar covers both a Refresh in flight and a mutation in flight.
                    if (loading.value || busy.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    error.value?.let { FsBanner(it, isError = true) }
                    notice.value?.let { Text(it, color = MaterialTheme.colorScheme.tertiary) }
                    // Refresh clears any earlier error before it loads, and it stays disabled
                    // while either loading or busy is set so two requests cannot overlap.
                    TextButton(
                        onClick = {
                            loading.value = true
                            error.value = null
                            scope.launch {
                                // A failure leaves the previous access value in place, so stale
                                // grants stay on screen next to the error banner.
                                runCatching { api.guestDialerAccess(workspaceId) }
                                    .onSuccess {
                                        access.value = it
                                        // An existing selection is kept; otherwise the first
                                        // available list is chosen, and the value stays null when
                                        // there are no lists.
                                        listId.value = listId.value ?: it.lists.firstOrNull()?.id
                                        fresh.value = true
                                    }
                                    .onFailure { error.value = guestDialerError(it); if (it.requiresAuthentication()) onSessionExpired() }
                                // This runs after either outcome, so the spinner always clears.
                                loading.value = false
                            }
                        },
                        enabled = canManage && parentEnabled && !loading.value && !busy.value,
                    ) { Text("Refresh") }
                    // The held command comes in as a plain parameter, not a state holder, so it is
                    // shown only while the caller still passes it.
                    pending?.let { command ->
                        Text("An unconfirmed ${command.action} request is held. Refresh does not prove it failed or replace its captured key.")
                        TextButton(
                            onClick = {
                                val canonicalRequest = pendingJson.value?.let {
                                    // The split is limited to four parts, so anything after the
                                    // third colon stays together in the last part. For example,
                                    // "g1:L1:3:x:y" gives "g1", "L1", "3" and "x:y", and a pause
                                    // command then rebuilds "pause:g1:L1:3".
                                    val parts = it.split(':', limit = 4)
                                    if (parts.size != 4) null else command.action + ':' + parts[0] + ':' + parts[1] + ':' + parts[2]
                                }
                                if (canonicalRequest != listOf(command.action, command.grantId, command.listId, command.expectedVersion).joinToString(":")) {
                                    // The stored text no longer matches the command's own action,
                                    // grant, list and version, which are joined the same way with
                                    // null as "null". The held state is cleared, not sent.
                                    pendingJson.value = null
                                    confirmation.value = null
                                    receipt.value = null
                                    error.value = "A legacy guest action was discarded. Review the current grant and create a new action."
                                } else {
                                    // Busy is raised before the coroutine starts and lowered at
                                    // its end, and the same captured idempotency key is sent
                                    // again.
                                    onBusyChanged(true); fresh.value = false; scope.launch {
                                    runCatching {
                                        // Any action other than create, pause, resume or rotate is
                                        // sent as a revoke. The create branch needs a non-null
                                        // listId; a null one throws inside runCatching and takes
                                        // the non-API failure path.
                                        val result = when (command.action) {
                                            "create" -> api.createGuestDialer(workspaceId, command.listId!!, command.name, command.idempotencyKey)
                                            "pause" -> api.pauseGuestDialer(workspaceId, command.grantId, command.expectedVersion, command.idempotencyKey)
                                            "resume" -> api.resumeGuestDialer(workspaceId, command.grantId, command.expectedVersion, command.idempotencyKey)
                                            "rotate" -> api.rotateGuestDialer(workspaceId, command.grantId, command.expectedVersion, command.idempotencyKey)
                                            else -> api.revokeGuestDialer(workspaceId, command.grantId, command.expectedVersion, command.idempotencyKey)
                                        }
                                        // If this reload throws, control goes to onFailure even
                                        // though the mutation call returned. In that case receipt
                                        // and pendingJson stay unchanged.
                                        access.value = api.guestDialerAccess(workspaceId)
                                        receipt.value = result
                                        pendingJson.value = null
                                        // A deduplicated mutation means the server matched the
                                        // idempotency key to an earlier request rather than
                                        // applying the action again.
                                        notice.value = if (result.mutation.deduplicated) "Retry protected: the original guest action was not duplicated." else "Guest dialer action confirmed."
                                    }.onSuccess { fresh.value = true }
                                    .onFailure {
                                        // Only ForwardslashApiException carries a status code and
                                        // a mapped message. Any other throwable is treated as an
                                        // unknown outcome.
                                        val v = it as? ForwardslashApiException
                                        if (v == null) {
                                            error.value = "The guest request was not confirmed. Refresh before retrying."
                                            // The reload's own failure is swallowed; fresh is set
                                            // only when it succeeds.
                                            runCatching { api.guestDialerAccess(workspaceId) }
                                                .onSuccess { access.value = it; fresh.value = true }
                                        }
                                        else error.value = guestDialerError(v)
                                        // A 409 conflict triggers a reload, and fresh is set only
                                        // if that reload succeeds. For non-API errors v is null,
                                        // so this check is skipped.
                                        if (v?.statusCode == 409) runCatching { access.value = api.guestDialerAccess(workspaceId) }.onSuccess { fresh.value = true }
                                        // The session check applies to both API and non-API
                                        // failures.
                                        if (it.requiresAuthentication()) onSessionExpired()
                                    }
                                    // This runs after both branches.
                                    confirmation.value = null
                                    onBusyChanged(false)
                                }
                                }
                            },
                            enabled = canManage && parentEnabled && !loading.value && !busy.value,
                        ) { Text("Retry this pending guest action") }
                    }
                    // Nothing in this section renders until a load has filled access.
                    access.value?.let { value ->
                        Text("Reusable links · ${value.concurrentSessions} concurrent session · sessions last ${value.sessionHours} hours", style = MaterialTheme.typography.bodySmall)
                        // The button only raises creating, and no request is sent from here.
                        FsButton("Create guest link", { creating.value = true }, enabled = enabled && value.lists.isNotEmpty())
                        if (value.lists.isEmpty()) Text("Create an available company or contact list before granting guest access.")
                        if (value.grants.isEmpty()) Text("No guest access grants.")
                        value.grants.forEach { grant ->
                            HorizontalDivider()
                            // A null or blank name, such as "   ", shows as "Guest dialer".
                            val title = grant.name?.takeUnless(String::isBlank) ?: "Guest dialer"
                            Text(title, style = MaterialTheme.typography.titleSmall)
                            // The list name falls back to its id, and the campaign name is added
                            // only when present. For example, "Leads · Spring" or just "L1".
                            val source = listOfNotNull(grant.list.name ?: grant.list.id, grant.campaign?.name)
                            Text(source.joinToString(" · "))
                            // Only the first letter of the state is raised, so "paused" shows as
                            // "Paused". A date that formatTaskDueAt cannot format shows "Date
                            // unavailable".
                            Text("${grant.state.replaceFirstChar { it.uppercase() }} · Expires ${formatTaskDueAt(grant.expiresAt) ?: "Date unavailable"}")
                            grant.lastAccessAt?.let { Text("Last used ${formatTaskDueAt(it) ?: "Date unavailable"}", style = MaterialTheme.typography.bodySmall) }
                            // Each allowed action stages a command with a new random idempotency
                            // key and the grant's current version as the expected version. The
                            // list id is left null. Nothing is sent until the staged confirmation
                            // is handled elsewhere.
                            guestDialerAllowedActions(grant).forEach { action ->
                                TextButton(
                                    onClick = { confirmation.value = GuestDialerCommand(action, grant.id, null, UUID.randomUUID().toString(), grant.version) },
                                    enabled = enabled,
                                ) { GuestDialerActionLabel(action) }
                            }
                        }
                    }
                    // The receipt remains until Copy succeeds or Keep working dismisses it.
                    receipt.value?.let { value ->
                        value.summary?.let { summary ->
                            Text("Queue checked: ${summary.dialable} dialable of ${summary.total}. No call was placed.")
                            // Underscores become spaces and the first letter is capitalised, so a
                            // key "do_not_call" with count 4 shows "Do not call excluded: 4".
                            summary.excluded.forEach { (key, count) ->
                                Text("${key.replace('_', ' ').replaceFirstChar { it.uppercase() }} excluded: $count", style = MaterialTheme.typography.bodySmall)
                            }
                        }
                        // The link exists only inside this receipt state, so clearing receipt
                        // drops it.
                        value.link?.let { link ->
                            val latestGrant = access.value?.grants?.firstOrNull { it.id == value.grant.id }
                            // The link may only be copied while the grant list is freshly loaded and still matches the returned grant.
                            val hasTrustedGrant = fresh.value && !loading.value && !busy.value && guestDialerLinkCanCopy(value, latestGrant)
                            // The warning appears only after a fresh load. Before that, the button
                            // is simply disabled without explanation.
                            if (fresh.value && !hasTrustedGrant) Text("The current grant changed, expired or was revoked. This returned link cannot be copied; review the current grant.")
                            Text("Share this access link only with the intended guest. The link is held only while this view remains open.")
                            TextButton(
                                onClick = {
                                    val currentGrant = access.value?.grants?.firstOrNull { it.id == value.grant.id }
                                    if (fresh.value && guestDialerLinkCanCopy(value, currentGrant)) {
                                        // Clearing the receipt after a successful copy removes the
                                        // link from this view.
                                        runCatching { clipboard.setText(AnnotatedString(link)) }
                                            .onSuccess { receipt.value = null; notice.value = "Guest link copied." }
                                            .onFailure { error.value = "The guest link could not be copied." }
                                    } else error.value = "Refresh and review the current grant before copying a guest link."
                                },
                                enabled = hasTrustedGrant,
                            ) { Text("Copy") }
                            // Dismissing the receipt discards the link, and it cannot be shown
                            // again from here.
                            TextButton(onClick = { receipt.value = null }) { Text("Keep working") }
                        }
                    }
}
