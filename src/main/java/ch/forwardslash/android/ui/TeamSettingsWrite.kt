/*
 * Runs one team-settings command against the API off the main thread, then updates the screen's
 * Compose state from the result. On success it parses a receipt, clears the pending and
 * confirmation commands, sets a notice for the command kind and resets the fields that kind
 * touched. It then reloads the screen through loadTeamSettings. On failure it sets an error and
 * skips the reload. busy is always cleared in finally before any reload starts.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.TeamInvitationReceipt
import ch.forwardslash.android.data.TeamMember
import ch.forwardslash.android.data.TeamRoles
import ch.forwardslash.android.data.TeamRoster
import ch.forwardslash.android.data.TeamSettingsCommand
import ch.forwardslash.android.data.parseTeamSettingsReceipt
import ch.forwardslash.android.data.retainTargetCommand
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * recovering is passed only to retainTargetCommand, where it helps decide whether a failed command
 * stays pending for retry.
 */
internal suspend fun writeTeamSettings(
    command: TeamSettingsCommand,
    recovering: Boolean,
    workspaceId: String,
    api: ForwardslashApi,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    secondaryError: MutableState<String?>,
    notice: MutableState<String?>,
    viewerRole: MutableState<String?>,
    viewerUserId: MutableState<String?>,
    pending: MutableState<TeamSettingsCommand?>,
    confirmation: MutableState<TeamSettingsCommand?>,
    invitationReceipts: MutableState<List<TeamInvitationReceipt>>,
    emails: MutableState<String>,
    inviteName: MutableState<String>,
    inviteNote: MutableState<String>,
    workspaceName: MutableState<String?>,
    selectedMember: MutableState<TeamMember?>,
    roster: MutableState<TeamRoster?>,
    roles: MutableState<TeamRoles?>,
    region: MutableState<String?>,
    onIdentityChanged: (ApiResponse) -> Unit,
    onSessionExpired: () -> Unit,
) {
    // Only the failure branch clears this. An exception from the call leaves the function after
    // finally, so no reload follows.
    var reload = true
    try {
        val result = withContext(Dispatchers.IO) {
            api.executeTeamSettingsCommand(workspaceId, command)
        }
        // Session expiry is reported, but processing continues, so the failure branch still sets
        // the error.
        if (result.status == 401) onSessionExpired()
        val receipt = if (result.isSuccess)
            // A successful status whose body cannot be parsed gives a null receipt and is handled
            // like a failure.
            parseTeamSettingsReceipt(result.body, command, workspaceId) else null
        if (receipt != null) {
            pending.value = null
            confirmation.value = null
            // An empty invitation list keeps the earlier receipts on screen for kinds such as
            // role, remove or rename.
            if (receipt.invitations.isNotEmpty()) {
                invitationReceipts.value = receipt.invitations
            }
            when (command.kind) {
                "invite" -> {
                    emails.value = ""
                    inviteName.value = ""
                    inviteNote.value = ""
                    // For example, 3 invitations with 2 marked sent give "Created 3 invitations. 2
                    // invitation emails sent."
                    val sent = receipt.invitations.count { it.sent }
                    notice.value =
                        "Created ${receipt.invitations.size} invitations. $sent invitation emails sent."
                }
                "revoke" -> {
                    // Removes the revoked invitation from the cached receipts; a null list becomes
                    // empty.
                    invitationReceipts.value =
                        invitationReceipts.value.orEmpty().filterNot { it.id == command.id }
                    notice.value = "Invitation revoked."
                }
                "renew_email", "renew_copy" -> {
                    // single() throws unless the receipt holds exactly one invitation. That
                    // exception leaves the function after busy is cleared.
                    notice.value = if (receipt.invitations.single().sent) {
                        "Invitation renewed and email sent. The previous link is invalid."
                    } else {
                        "Invitation renewed. Email was not sent; use the new link. The previous link is invalid."
                    }
                }
                "role" -> {
                    selectedMember.value = null
                    // The viewer's own role follows the receipt when it changed their membership.
                    if (command.memberUserId == viewerUserId.value) {
                        viewerRole.value = receipt.changedRole
                    }
                    notice.value = "Workspace role changed."
                }
                "remove" -> {
                    selectedMember.value = null
                    notice.value = if (receipt.billingDeferred) {
                        "Member removed. Billing seat synchronisation is pending on the server."
                    } else {
                        "Member removed."
                    }
                }
                "rename" -> {
                    workspaceName.value = receipt.workspaceName
                    notice.value = "Workspace name saved."
                }
            }
        } else {
            // Keep the pending command for a retry unless the response retires it.
            if (!retainTargetCommand(result.status, result.errorCode, false, recovering)) {
                pending.value = null
            }
            // Drop the cached role when the server refuses access.
            if (result.status == 403) viewerRole.value = null
            // Without a server message, the fallback asks the user to retry the same request
            // unchanged.
            error.value = result.message
                ?: "The team change could not be confirmed. Retry unchanged to check the same request."
            // A failed change shows its error without reloading the screen.
            reload = false
        }
    } finally {
        // Runs on success, failure and exception alike, so the screen is never left busy.
        busy.value = false
    }
    if (reload) {
        // Refreshes roster, roles, workspace name, region and viewer identity so they match the
        // server after the change.
        loadTeamSettings(
            scope, busy, loading, error, secondaryError, onSessionExpired, workspaceId,
            onIdentityChanged, api, viewerRole, viewerUserId, roster, roles,
            workspaceName, selectedMember, region
        )
    }
}
