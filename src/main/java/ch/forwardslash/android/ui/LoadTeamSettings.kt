/*
 * Loads a workspace's team settings through four network calls made in order on the IO dispatcher:
 * current user, roster, roles, then tenant details. Results go into the caller's Compose states.
 * Each stage gates the next, so a failed identity or permission check stops before the roster is
 * requested, and a roster failure stops before roles. A 401 at any stage reports session expiry,
 * but that stage's own result still decides whether to continue.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.TeamMember
import ch.forwardslash.android.data.TeamRoles
import ch.forwardslash.android.data.TeamRoster
import ch.forwardslash.android.data.canManageWorkspace
import ch.forwardslash.android.data.parseAccountSettings
import ch.forwardslash.android.data.parseTeamRoles
import ch.forwardslash.android.data.parseTeamRoster
import ch.forwardslash.android.data.parseWorkspaceContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadTeamSettings(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    secondaryError: MutableState<String?>,
    onSessionExpired: () -> Unit,
    workspaceId: String,
    onIdentityChanged: (ApiResponse) -> Unit,
    api: ForwardslashApi,
    viewerRole: MutableState<String?>,
    viewerUserId: MutableState<String?>,
    rosterState: MutableState<TeamRoster?>,
    rolesState: MutableState<TeamRoles?>,
    workspaceName: MutableState<String?>,
    selectedMember: MutableState<TeamMember?>,
    region: MutableState<String?>,
) {
    try {
        val verifiedProfile = withContext(Dispatchers.IO) { api.currentUser() }
        // Execution continues after the callback; a 401 response is not treated as a success, so
        // auth stays null and the check below returns.
        if (verifiedProfile.status == 401) onSessionExpired()
        val auth = if (verifiedProfile.isSuccess) parseAccountSettings(verifiedProfile.body) else null
        val workspace = verifiedProfile.body?.optJSONObject("data")?.let(::parseWorkspaceContext)
        // A profile for another tenant counts as a failure, which keeps stale data from a switched
        // workspace out of this screen.
        if (auth == null || workspace == null || workspace.tenantId != workspaceId) {
            viewerRole.value = null
            error.value = verifiedProfile.message ?: "Refresh the current workspace before managing its team."
            return
        }
        viewerUserId.value = auth.user.id
        // Null when no workspace option matches the requested id.
        viewerRole.value = workspace.options.firstOrNull { it.id == workspaceId }?.role
        // Identity is reported only after the profile matches this workspace.
        onIdentityChanged(verifiedProfile)
        if (!viewerRole.value.canManageWorkspace()) {
            rosterState.value = null
            rolesState.value = null
            error.value = "Team management is available to workspace admins and owners."
            return
        }

        val roster = withContext(Dispatchers.IO) { api.getTeamRoster(workspaceId) }
        if (roster.status == 401) onSessionExpired()
        val parsedRoster = if (roster.isSuccess) parseTeamRoster(roster.body, workspaceId) else null
        if (parsedRoster == null) {
            // A 403 or 404 clears all team state, while other failures leave the previously shown
            // roster and roles in place.
            if (roster.status in setOf(403, 404)) {
                rosterState.value = null
                rolesState.value = null
                viewerRole.value = null
            }
            error.value = roster.message ?: "The workspace team could not be loaded."
            return
        }
        rosterState.value = parsedRoster
        // An existing name is kept and never overwritten by the roster's name.
        if (workspaceName.value == null) {
            workspaceName.value = parsedRoster.workspaceName
        }
        // Swaps the selection for the fresh member object with the same id, or clears it when that
        // member has left the roster.
        selectedMember.value = selectedMember.value?.let { member -> parsedRoster.members.firstOrNull { it.id == member.id } }

        val roles = withContext(Dispatchers.IO) { api.getTeamRoles(workspaceId) }
        if (roles.status == 401) onSessionExpired()
        rolesState.value = if (roles.isSuccess) parseTeamRoles(roles.body) else null
        // This also discards the roster stored above, even though it loaded successfully.
        if (roles.status == 403) {
            rosterState.value = null
            viewerRole.value = null
            error.value = roles.message ?: "Team access changed. Refresh your workspace."
            return
        }
        if (rolesState.value == null) {
            secondaryError.value = "Roles and permissions could not be loaded. The roster is still available."
        } else {
            // The role from the roles response replaces the one taken from the profile.
            viewerRole.value = rolesState.value?.role
        }

        val details = withContext(Dispatchers.IO) { fetchTeamDetails(api, workspaceId) }
        if (details.status == 401) onSessionExpired()
        // Tenant data counts only when its id equals workspaceId; otherwise region is cleared and
        // treated as unavailable.
        val tenant = if (details.isSuccess) {
            details.body?.optJSONObject("data")?.optJSONObject("tenant")
                ?.takeIf { it.opt("id") == workspaceId }
        } else {
            null
        }
        region.value = tenant?.opt("region") as? String
        if (tenant == null) {
            // Appends to any roles error with a space, so when both fail, both sentences are shown
            // together.
            secondaryError.value = listOfNotNull(
                secondaryError.value,
                "Workspace region details could not be loaded."
            ).joinToString(" ")
        }
    } finally {
        // Runs on every early return and on exceptions, so the spinner always stops.
        loading.value = false
    }
}
