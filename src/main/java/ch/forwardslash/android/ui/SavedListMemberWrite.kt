/*
 * Runs one saved-list membership write as a suspend routine. It re-reads the profile; for a fresh
 * command it also refreshes definitions and members and asks canStartSavedListMemberWrite whether
 * the write may start, while a held replay skips that check. It then sends the command and turns
 * the reply into a notice or an error on state. After each network call it stops if the panel was
 * hidden or its visibility generation moved on, so late results never land in state.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.SavedListMemberCommand
import ch.forwardslash.android.data.SavedListMemberEvidence
import ch.forwardslash.android.data.canStartSavedListMemberWrite
import ch.forwardslash.android.data.parseNativeSavedListMembers
import ch.forwardslash.android.data.parseSavedListMemberReceipt
import ch.forwardslash.android.data.parseSavedViewDefinitions
import ch.forwardslash.android.data.retainTargetCommand
import ch.forwardslash.android.data.savedViewMemberId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun writeSavedListMember(
    api: ForwardslashApi,
    state: SavedListMembersState,
    workspaceId: String,
    command: SavedListMemberCommand,
    parent: SavedViewDefinitionState,
    held: SavedListMemberCommand?,
    generation: Long,
    onPending: (Boolean) -> Unit,
    onChanged: () -> Unit,
    onSessionExpired: () -> Unit,
    reload: MutableState<Int>,
) {
    // reconciled becomes true only once the send is about to happen, and memberChanged only after
    // a receipt parses; the finally block reads both.
    var reconciled = false
    var memberChanged = false
    try {
        val profile = withContext(Dispatchers.IO) { reportSavedListProfile(api) }
        // A 401 reports session expiry but does not return, so the visibility and actor checks
        // below still run.
        if (profile.status == 401) onSessionExpired()
        // A generation other than the one captured at launch means the panel was reopened or
        // closed meanwhile, so this result is discarded.
        if (!state.visible || state.visibilityGeneration != generation) return
        val actorId = savedViewMemberId(profile, workspaceId)
        state.actorId = actorId
        // The attempt is refused if the resolved actor differs from the one the command was built
        // for, or if the parent definition has its own write outstanding.
        if (actorId != command.actorId ||
            parent.outgoing.pending != null || parent.pending != null
        ) {
            state.error = profile.message
                ?: "The original workspace membership could not be confirmed. This attempt was not sent."
            return
        }
        // A held command is resent as is, without refreshing definitions and members first.
        if (held === null) {
            val definitions = withContext(Dispatchers.IO) { fetchSavedListCollection(api) }
            if (definitions.status == 401) onSessionExpired()
            if (!state.visible || state.visibilityGeneration != generation) return
            val parsed = parseSavedViewDefinitions(definitions, workspaceId)
            if (parsed === null) {
                state.error = definitions.message
                    ?: "List definitions could not be refreshed. This attempt was not sent."
                return
            }
            val members = withContext(Dispatchers.IO) { fetchSavedListMembers(api, command) }
            if (members.status == 401) onSessionExpired()
            if (!state.visible || state.visibilityGeneration != generation) return
            // memberStatus is filled from the members response status.
            val evidence = SavedListMemberEvidence(
                parsed,
                parseNativeSavedListMembers(members),
                members.status,
            )
            state.evidence = evidence
            // fresh is always passed as true here.
            val allowed = canStartSavedListMemberWrite(
                command,
                evidence,
                true,
                parent.pending != null,
            )
            if (!allowed) {
                state.error = members.message
                    ?: "The list, its version or your management access changed. This attempt was not sent."
                return
            }
        }
        // This is set before the send, so that from here on the finally block never drops the
        // pending command.
        reconciled = true
        val response = withContext(Dispatchers.IO) { executeSavedListMemberWrite(api, command) }
        if (response.status == 401) onSessionExpired()
        if (!state.visible || state.visibilityGeneration != generation) return
        val receipt = parseSavedListMemberReceipt(response, command)
        if (receipt !== null) {
            state.pending = null
            state.reviewed = null
            memberChanged = true
            receipt.addition?.let { addition ->
                state.addition = addition
                state.additionActorId = command.actorId
                state.selected = emptyMap()
                // The requested count comes from the payload's entityIds: with 5 requested, 2
                // added and 1 rejected, the notice reports 2 already members.
                val requested = JSONObject(command.payload)
                    .getJSONArray("entityIds").length()
                state.notice = "${addition.added} added; ${addition.rejected} unavailable; " +
                    "${requested - addition.added - addition.rejected} already members."
            } ?: run {
                state.addition = null
                state.additionActorId = null
                state.notice = "${receipt.removed} original additions removed; " +
                    "${receipt.skipped} no longer matched the captured actor and timestamp."
            }
            // Incrementing reload changes a Compose state value, so readers of it see the change
            // and can refetch.
            reload.value += 1
        } else {
            // retainTargetCommand decides from the status and error code whether the pending
            // command stays held for a later replay.
            if (!retainTargetCommand(
                    response.status,
                    response.errorCode,
                    false,
                    held !== null,
                )
            ) {
                state.pending = null
            }
            // The fallback text depends on whether pending survived the step above.
            state.error = response.message
                ?: if (state.pending !== null) {
                    "The membership change could not be confirmed. Its original body and key remain held."
                } else {
                    "The membership request was rejected. Refresh before another change."
                }
        }
    } finally {
        // A fresh command that was never sent is dropped again.
        if (!reconciled && held == null && state.pending == command) {
            state.pending = null
        }
        // This runs on every path, including early returns and exceptions.
        state.busy = false
        onPending(false)
        // onChanged fires only when a receipt was parsed.
        if (memberChanged) onChanged()
    }
}
