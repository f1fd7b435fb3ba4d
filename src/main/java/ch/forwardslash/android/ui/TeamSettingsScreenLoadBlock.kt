/*
 * Runs the team-settings load from a coroutine by passing every state holder, the API, the
 * workspace id and both callbacks straight to loadTeamSettings; no state is read or changed here.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.TeamMember
import ch.forwardslash.android.data.TeamRoles
import ch.forwardslash.android.data.TeamRoster
import kotlinx.coroutines.CoroutineScope

internal suspend fun teamSettingsScreenLoadBlock(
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
  roster: MutableState<TeamRoster?>,
  roles: MutableState<TeamRoles?>,
  workspaceName: MutableState<String?>,
  selectedMember: MutableState<TeamMember?>,
  region: MutableState<String?>,
): Unit {
  // Arguments follow loadTeamSettings's parameter order exactly, and several are
  // MutableState<String?>, so swapping error with secondaryError, or viewerRole with region, would
  // still compile but fill the wrong state.
  loadTeamSettings(
    scope,
    busy,
    loading,
    error,
    secondaryError,
    onSessionExpired,
    workspaceId,
    onIdentityChanged,
    api,
    viewerRole,
    viewerUserId,
    roster,
    roles,
    workspaceName,
    selectedMember,
    region
  )
}
