/*
 * Sends one email-settings command off the main thread and applies the server's answer to the
 * screen's shared Compose state. When a receipt parses, it clears the pending and confirmation
 * commands, merges the returned value into the settings, and posts a notice for that action.
 * Otherwise it uses retainTargetCommand to decide whether the pending command is kept, then posts
 * an error. Busy is cleared in every case, and a sender-default change then calls load to refetch
 * everything.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import ch.forwardslash.android.data.CrmEmailSettings
import ch.forwardslash.android.data.EmailSettingsCommand
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.SettingsEmailSignature
import ch.forwardslash.android.data.parseEmailSettingsReceipt
import ch.forwardslash.android.data.retainTargetCommand
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun writeEmailSettings(
    onSessionExpired: () -> Unit,
    command: EmailSettingsCommand,
    workspaceId: String,
    data: CrmEmailSettings,
    signatures: SnapshotStateMap<String, SettingsEmailSignature>,
    recovering: Boolean,
    api: ForwardslashApi,
    viewerUserId: MutableState<String>,
    pending: MutableState<EmailSettingsCommand?>,
    confirmation: MutableState<EmailSettingsCommand?>,
    settings: MutableState<CrmEmailSettings?>,
    blackout: MutableState<List<String>?>,
    notice: MutableState<String?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    fresh: MutableState<Boolean>,
    reviewed: MutableState<EmailSettingsCommand?>,
    releaseOpen: MutableState<Boolean>,
    viewerRole: MutableState<String?>,
    selectedSender: MutableState<String?>
) {
    // Set only inside the try, so the reload runs after the finally has cleared busy.
    var reloadAfterDefault = false
    try {
        val response = withContext(Dispatchers.IO) { sendCommand(api, command) }
        // A 401 notifies the caller but does not return early; since that response is not a
        // success, it falls through to the error branch.
        if (response.status == 401) onSessionExpired()
        // Parsing runs only on success and checks the body against the command, workspace and
        // current viewer. A null receipt is treated as a failure even with a success status.
        val receipt = if (response.isSuccess) parseEmailSettingsReceipt(response.body, command, workspaceId, viewerUserId.value) else null
        if (receipt != null) {
            pending.value = null
            confirmation.value = null
            when (command.action) {
                "rotate_bcc" -> {
                    // The copy is built from the data snapshot passed in, replacing whatever
                    // settings.value held at this point.
                    settings.value = data.copy(bccAddress = receipt.bccAddress!!)
                    notice.value = "BCC-in address rotated. The previous address is no longer current."
                }
                "set_blackout" -> {
                    settings.value = data.copy(blackoutDates = receipt.blackout!!)
                    blackout.value = receipt.blackout
                    notice.value = "Blackout dates saved."
                }
                "set_signature" -> {
                    val identityId = command.payload.getString("senderIdentityId")
                    val signature = requireNotNull(receipt.signature)
                    // The signature goes both into settings and into the separate signatures map.
                    // An existing identityId entry is replaced.
                    settings.value = data.copy(signatures = data.signatures + (identityId to signature))
                    signatures[identityId] = signature
                    notice.value = if (receipt.htmlSanitized) "Signature saved. The server removed unsupported HTML; review the saved content." else "Signature saved."
                }
                "set_sender_default" -> {
                    // Nothing is merged locally here; the reload below fetches the stored
                    // defaults.
                    reloadAfterDefault = true
                    notice.value = if (command.payload.opt("scope") == "workspace") "Workspace sender default saved. Personal preferences and each person's own mailbox still take precedence." else "Your sender default saved."
                }
            }
        } else {
            // With applied = false, the pending command survives only when retainTargetCommand
            // returns true for this status, error code and recovery flag.
            if (!retainTargetCommand(response.status, response.errorCode, applied = false, recoveryCommand = recovering)) pending.value = null
            error.value = response.message ?: "The email setting change could not be confirmed. A captured keyed command can be retried; sender-default requests cannot be replayed."
        }
    } finally {
        // This runs even if sendCommand or parsing throws, so busy is reset; the exception still
        // propagates and skips the reload.
        busy.value = false
    }
    // Only a sender default change triggers a full reload of the settings.
    if (reloadAfterDefault) {
        load(scope, loading, busy, pending, error, fresh, reviewed, releaseOpen, onSessionExpired, workspaceId, api, viewerUserId, viewerRole, settings, blackout, signatures, selectedSender)
    }
}
