/*
 * Sends a guest dialer command on the IO dispatcher, turns the parsed receipt into Compose state
 * and a user notice, and reloads the panel only when the write was confirmed. The busy state and
 * onBusyChanged are always reset in finally before any reload runs. An error set during the write
 * is restored after the reload.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.GuestDialerAccess
import ch.forwardslash.android.data.GuestDialerCommand
import ch.forwardslash.android.data.GuestDialerReceipt
import ch.forwardslash.android.data.retainTargetCommand
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun writeGuestDialerCommand(
    onSessionExpired: () -> Unit,
    api: ForwardslashApi,
    command: GuestDialerCommand,
    captured: GuestDialerCommand?,
    onBusyChanged: (Boolean) -> Unit,
    workspaceId: String,
    pendingJsonState: MutableState<String?>,
    receiptState: MutableState<GuestDialerReceipt?>,
    creatingState: MutableState<Boolean>,
    noticeState: MutableState<String?>,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>,
    canManage: Boolean,
    scope: CoroutineScope,
    loadingState: MutableState<Boolean>,
    freshState: MutableState<Boolean>,
    accessState: MutableState<GuestDialerAccess?>,
    listIdState: MutableState<String>,
) {
    // Cleared only when no receipt parses. If the call throws, the function exits after the
    // finally block, so no reload happens in that case either.
    var verified = true
    try {
        val response = withContext(Dispatchers.IO) { api.executeGuestDialerCommand(workspaceId, command) }
        if (response.status == 401) onSessionExpired()
        val receipt = api.parseGuestDialerCommandReceipt(response, command)
        if (receipt != null) {
            // A confirmed receipt discards the pending request JSON and leaves create mode.
            pendingJsonState.value = null
            receiptState.value = receipt
            creatingState.value = false
            noticeState.value = when (command.action) {
                "create" -> "Guest access created. No call was placed. Refresh confirms the current grant before another change or copying its link."
                "enable" -> "Guest access enabled."
                "disable" -> "Guest access disabled and active guest sessions revoked."
                "rotate" -> "Guest link rotated; the previous link and active guest sessions were invalidated."
                "expire" -> "Guest access expired and active guest sessions revoked."
                else -> "Guest access permanently revoked."
            }
            // A create or rotate without a link still counts as verified, so the reload below runs
            // and this message is re-applied afterwards.
            if (command.action in listOf("create", "rotate") && receipt.link == null) {
                errorState.value = "The change was recorded, but no safe guest link was returned. Refresh and review rotating the link."
            }
        } else {
            // The pending JSON is kept when retainTargetCommand returns true, so the captured
            // request can be retried unchanged; otherwise it is dropped.
            if (!retainTargetCommand(response.status, response.errorCode, false, captured != null)) {
                pendingJsonState.value = null
            }
            errorState.value = response.message ?: "The guest change is unconfirmed. Retry its captured request without editing it."
            // Unconfirmed writes skip the reload, so the error and any retained request stay as
            // they are.
            verified = false
        }
    } finally {
        busyState.value = false
        onBusyChanged(false)
    }
    if (verified) {
        // Refresh after a confirmed write, then re-apply any error raised above.
        val preserved = errorState.value
        guestDialerPanelLoad(
            canManage = canManage,
            scope = scope,
            loading = loadingState,
            busy = busyState,
            fresh = freshState,
            error = errorState,
            onSessionExpired = onSessionExpired,
            api = api,
            workspaceId = workspaceId,
            access = accessState,
            listId = listIdState,
        )
        // The error is restored only if one existed before the reload; if it was null, whatever
        // the reload wrote stays.
        if (preserved != null) errorState.value = preserved
    }
}
