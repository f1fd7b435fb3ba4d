/*
 * Renders one team member as a name line, an email-and-role line and a joined/last-seen date line,
 * followed by a button that starts managing that member. The button writes only into state holders
 * owned by the caller, so whatever management UI reads selectedMember, nextRole, reassignUserId
 * and error picks up the new selection.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.TeamMember

@Suppress("FunctionName", "ktlint:standard:function-naming")
@Composable
internal fun ColumnScope.MemberContent(
    member: TeamMember,
    selectedMember: MutableState<TeamMember?>,
    nextRole: MutableState<String>,
    reassignUserId: MutableState<String>,
    error: MutableState<String?>,
    enabled: Boolean,
    viewerUserId: MutableState<String?>,
) {
    // The " · You" suffix appears only when the member's userId equals the viewer's current id.
    Text(
        member.name + if (member.userId == viewerUserId.value) " · You" else "",
        style = MaterialTheme.typography.titleMedium,
    )
    Text("${member.email} · ${member.role.replaceFirstChar { it.uppercase() }}")
    Text(
        "Joined ${teamDateLabel(member.joinedAt)} · Last seen ${teamDateLabel(member.lastSeenAt)}",
        style = MaterialTheme.typography.bodySmall,
    )
    // The role draft is seeded with the member's current role, and the reassignment target and
    // error are reset so values from a previously selected member don't carry over.
    TextButton(onClick = {
        selectedMember.value = member
        nextRole.value = member.role
        reassignUserId.value = ""
        error.value = null
    }, enabled = enabled) { Text(SemanticStrings.manageMember) }
}
