/*
 * Performs one Target save or archive. It first rechecks the caller's role from a fresh profile.
 * When no earlier attempt is held, it rereads the organization's Targets to confirm the write may
 * start. It then sends the write and records either the receipt or the failure in
 * TargetSettingsState. After each network call it returns early if the screen was hidden or
 * reopened, so late results never change state. A 401 calls onSessionExpired, but the flow still
 * reaches that visibility check.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.TargetWriteCommand
import ch.forwardslash.android.data.canStartTargetWrite
import ch.forwardslash.android.data.parseCrmTargets
import ch.forwardslash.android.data.parseTargetWriteReceipt
import ch.forwardslash.android.data.retainTargetCommand
import ch.forwardslash.android.data.targetCommandConflict
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun writeTarget(
    onSessionExpired: () -> Unit,
    state: TargetSettingsState, generation: Long, held: TargetWriteCommand?,
    command: TargetWriteCommand, onSelect: (String?) -> Unit, api: ForwardslashApi,
    workspaceId: String, reload: MutableState<Int>
) {
    // Becomes true once the write request itself has been started.
    var sent = false
    try {
        val profile = withContext(Dispatchers.IO) { TargetsScreenWriteProfile(api) }
        if (profile.status == 401) onSessionExpired()
        // A changed visibilityGeneration means the screen was closed and reopened after this
        // attempt began, so the stale result is dropped.
        if (!state.visible || state.visibilityGeneration != generation) return
        state.role = role(workspaceId, profile)
        if (state.role !in setOf("admin", "owner")) {
            state.error = profile.message
                ?: "Current administrator access could not be confirmed. This attempt was not sent."
            return
        }
        // A held command is a retry of an attempt already sent, so the precondition reread is
        // skipped and the command goes out unchanged.
        if (held == null) {
            val current = withContext(Dispatchers.IO) { TargetsScreenWriteList(api) }
            if (current.status == 401) onSessionExpired()
            if (!state.visible || state.visibilityGeneration != generation) return
            val parsed = if (current.isSuccess) parseCrmTargets(current.body) else null
            if (!canStartTargetWrite(command, parsed, parsed != null, false)) {
                state.data = parsed ?: state.data
                // A conflict is reported only when the edit had a baseline and the fresh list
                // parsed with its options available.
                state.conflict = command.baseline != null && parsed != null && !parsed.optionsUnavailable
                state.error = current.message
                    ?: "This Target, its choices or your access changed. The request was not sent. Refresh and review again."
                return
            }
            state.data = parsed
        }
        // This is set before the request starts, so the finally block stops releasing pending once
        // the write may have reached the server.
        sent = true
        val response = withContext(Dispatchers.IO) { TargetsScreenWriteExecute(api, command) }
        if (response.status == 401) onSessionExpired()
        if (!state.visible || state.visibilityGeneration != generation) return
        val receipt = parseTargetWriteReceipt(response, command)
        if (receipt != null) {
            state.pending = null; state.reviewed = null; state.draft = null; state.baseline = null; state.conflict = false
            state.notice = if (command.action == "archive") "Target archive acknowledged." else "Target save acknowledged."
            onSelect(receipt.target?.id)
            reload.value += 1
        } else {
            // The command stays pending only when retainTargetCommand judges this failure
            // retryable. Otherwise it is released and the error text switches to the rejection
            // message.
            if (!retainTargetCommand(response.status, response.errorCode, false, held != null)) state.pending = null
            state.conflict = held == null && targetCommandConflict(response.status, response.errorCode)
            state.error = response.message
                ?: if (state.pending != null)
                    "The Target change could not be confirmed. The original values and retry key remain held."
                else
                    "The Target request was rejected. Refresh before changing it again."
            if (state.pending == null && command.action != "archive") state.editorOpen = true
        }
    } finally {
        // This runs when an attempt returned or threw before sending. A fresh attempt that still
        // holds this command releases it, and the editor reopens only if the same screen
        // generation is visible. busy is cleared on every path.
        if (!sent && held == null && state.pending == command) {
            state.pending = null
            if (state.visible && state.visibilityGeneration == generation && command.action != "archive") {
                state.editorOpen = true
            }
        }
        state.busy = false
    }
}
