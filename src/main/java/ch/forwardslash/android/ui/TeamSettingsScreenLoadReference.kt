/*
 * Packages the team-settings load as a no-argument callback, capturing the scope, API, workspace
 * id, callbacks and state holders so that any caller taking a plain () -> Unit can trigger it.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.TeamMember
import ch.forwardslash.android.data.TeamRoles
import ch.forwardslash.android.data.TeamRoster
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Calling this only builds the lambda; loadTeamSettings runs on each invocation, every time with
 * the same captured MutableState objects, so results land in the state the caller passed in.
 */
internal fun teamSettingsScreenLoadReference(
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
): () -> Unit = {
  scope.launch { loadTeamSettings(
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
  ) }
}
