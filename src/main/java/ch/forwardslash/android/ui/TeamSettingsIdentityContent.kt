/*
 * Renders the workspace identity section: the region as read-only text, a name field whose edits
 * are cut to 120 characters, and a save button. Saving validates the trimmed name and hands a
 * "rename" command with a {"name": …} payload to proposeTeamSettingsCommand. The button stays
 * disabled while the trimmed text matches the roster's current workspaceName.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import ch.forwardslash.android.data.TeamRoster
import ch.forwardslash.android.data.TeamSettingsCommand
import org.json.JSONObject

internal fun teamSettingsIdentityContent(
  workspaceName: MutableState<String?>,
  enabled: Boolean,
  error: MutableState<String?>,
  busy: MutableState<Boolean>,
  loading: MutableState<Boolean>,
  pending: MutableState<TeamSettingsCommand?>,
  viewerRole: MutableState<String?>,
  confirmation: MutableState<TeamSettingsCommand?>,
  data: TeamRoster,
  region: MutableState<String?>,
): @Composable ColumnScope.() -> Unit = {
  Text("Workspace identity", style = MaterialTheme.typography.titleMedium)
  Text("Region: " + (teamSettingsRegionValue(region)
    ?: "Unavailable") + ". Data region changes require a separate migration.")
  OutlinedTextField(
    teamSettingsWorkspaceNameValue(workspaceName).orEmpty(),
    { setTeamSettingsWorkspaceName(workspaceName, it.take(120)) },
    Modifier.fillMaxWidth(),
    enabled,
    label = { Text("Workspace name") },
    singleLine = true)
  FsButton("Save workspace name", onClick@{
    val name = teamSettingsWorkspaceNameValue(workspaceName).orEmpty().trim()
    // Trimming comes first, so "  x " counts as length 1 and is rejected, as is a name made only
    // of spaces.
    if (name.length !in 2..120) {
      setTeamSettingsError(error, "Enter a workspace name of 2 to 120 characters.")
      // Returning here skips the proposal entirely, so only the error message is set.
      return@onClick
    }
    // The label and the payload carry the trimmed name, not the raw field text.
    proposeTeamSettingsCommand(
      busy,
      loading,
      pending,
      viewerRole,
      confirmation,
      "rename",
      "Save workspace name as $name",
      JSONObject().put("name", name)
    )
  }, enabled = enabled && teamSettingsWorkspaceNameValue(workspaceName)?.trim() != data.workspaceName)
}
