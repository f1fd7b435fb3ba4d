/*
 * Renders one teammate's settings panel as a composable lambda. It shows the member's email, any
 * error banner and a role picker, and, when permitted, a records-reassignment picker with a remove
 * action. The member and roster are fixed snapshots, while the MutableState cells are shared with
 * the caller and read inside invoke, so Compose recomposes when they change. Both actions only
 * propose a command through proposeTeamSettingsCommand, using the same busy, loading, pending and
 * confirmation states, and never apply a change directly. Permission checks go through
 * teamRoleAllowed, with a null viewer role passed as an empty string.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ch.forwardslash.android.data.TEAM_ROLES
import ch.forwardslash.android.data.TeamMember
import ch.forwardslash.android.data.TeamRoster
import ch.forwardslash.android.data.TeamSettingsCommand
import ch.forwardslash.android.data.teamMemberRemovalPayload
import ch.forwardslash.android.data.teamRoleAllowed

import org.json.JSONObject

internal class TeamSettingsScreenLambda(
    val member: TeamMember,
    val enabled: Boolean,
    val nextRole: MutableState<String>,
    val viewerRole: MutableState<String?>,
    val data: TeamRoster,
    val busy: MutableState<Boolean>,
    val loading: MutableState<Boolean>,
    val pending: MutableState<TeamSettingsCommand?>,
    val confirmation: MutableState<TeamSettingsCommand?>,
    val reassignUserId: MutableState<String>,
    val viewerUserId: MutableState<String?>,
    val error: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = member.email,
            )
            error.value?.let { message ->
                FsBanner(message = message, isError = true)
            }
            // The member's current role is always listed, so the picker can show the present value
            // even if the viewer could not assign it. Any other role appears only when
            // teamRoleAllowed accepts it for this viewer, member and roster.
            val roles = TEAM_ROLES.filter { role ->
                role == member.role || teamRoleAllowed(viewerRole.value.orEmpty(), data.members, member, role)
            }
            SettingsChoice(
                title = "Workspace role",
                label = nextRole.value.replaceFirstChar { it.uppercase() },
                choices = roles.map { it to it.replaceFirstChar { character -> character.uppercase() } },
                onPick = { roleValue -> nextRole.value = roleValue },
                enabled = enabled,
            )
            if (member.role == "owner") {
                Text(
                    text = "Only an Owner can change ownership. Keep at least one Owner.",
                )
            }
            // Both the enabled flag and the click handler run the same check. The handler re-reads
            // nextRole when clicked, so a click never proposes a role that teamRoleAllowed
            // rejects.
            FsButton(
                text = "Change role",
                enabled = enabled && teamRoleAllowed(viewerRole.value.orEmpty(), data.members, member, nextRole.value),
                onClick = {
                    if (teamRoleAllowed(viewerRole.value.orEmpty(), data.members, member, nextRole.value)) {
                        // A role change is sent as kind "role" with the payload {"role":
                        // nextRole}. memberId identifies the membership, and target identifies the
                        // user.
                        proposeTeamSettingsCommand(
                            busy = busy,
                            loading = loading,
                            pending = pending,
                            viewerRole = viewerRole,
                            confirmations = confirmation,
                            kind = "role",
                            title = "Change ${member.name} to ${nextRole.value.replaceFirstChar { it.uppercase() }}",
                            payload = JSONObject().put("role", nextRole.value),
                            memberId = member.id,
                            target = member.userId,
                        )
                    }
                },
            )
            // The removal section never appears on the viewer's own row. For an owner, it appears
            // only when teamRoleAllowed accepts moving that owner to "member".
            if (member.userId != viewerUserId.value && (member.role != "owner" || teamRoleAllowed(viewerRole.value.orEmpty(), data.members, member, "member"))) {
                // The shown value is found by userId and falls back to the "No reassignment
                // requested" label when reassignUserId is empty or matches no member. The options
                // leave out the member being removed, and the empty string stands for no
                // reassignment.
                SettingsChoice(
                    title = "Reassign owned records",
                    label = data.members.firstOrNull { it.userId == reassignUserId.value }?.name ?: "No reassignment requested",
                    choices = listOf("" to "No reassignment requested") +
                        data.members.filter { it.id != member.id }.map { it.userId to it.name },
                    onPick = { replacementUserId -> reassignUserId.value = replacementUserId },
                    enabled = enabled,
                )
                Text(
                    text = "The server refuses removal if owned records need reassignment.",
                )
                TextButton(
                    enabled = enabled,
                    onClick = {
                        runCatching {
                            // Any exception from building the removal payload is caught by
                            // runCatching, and its message becomes the banner text instead of a
                            // proposal. On success, the payload is passed unchanged, and the title
                            // gains the reassignment sentence only when a replacement is selected.
                            teamMemberRemovalPayload(
                                viewerRole = viewerRole.value.orEmpty(),
                                viewerUserId = viewerUserId.value.orEmpty(),
                                members = data.members,
                                member = member,
                                reassignUserId = reassignUserId.value,
                            )
                        }.fold(
                            onSuccess = { payload ->
                                proposeTeamSettingsCommand(
                                    busy = busy,
                                    loading = loading,
                                    pending = pending,
                                    viewerRole = viewerRole,
                                    confirmations = confirmation,
                                    kind = "remove",
                                    title = "Remove ${member.name} from this workspace and revoke access" +
                                        if (reassignUserId.value.isEmpty()) "" else ". Reassign their owned records to the selected teammate",
                                    payload = payload,
                                    memberId = member.id,
                                    target = member.userId,
                                )
                            },
                            onFailure = {
                                error.value = it.message
                            },
                        )
                    },
                ) {
                    Text(
                        text = "Remove teammate",
                    )
                }
            }
        }
    }
}
