/*
 * Renders a pending invitation with its delivery state, expiry and renewal count, plus three
 * action buttons. Every button calls propose with the same caller-owned busy, loading, pending,
 * viewerRole and confirmation state, an action key and a sentence describing the effect, so all
 * three actions share one path for proposing a team settings command. The actions differ only in
 * the key, the description and whether the invitee's email is passed as the target.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.TeamInvitation
import ch.forwardslash.android.data.TeamSettingsCommand

@Suppress("FunctionName", "ktlint:standard:function-naming")
@Composable
internal fun ColumnScope.InvitationContent(
    invitation: TeamInvitation,
    busy: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    pending: MutableState<TeamSettingsCommand?>,
    viewerRole: MutableState<String?>,
    confirmation: MutableState<TeamSettingsCommand?>,
    enabled: Boolean,
) {
    // Falls back to the email address when the invitation has no name.
    Text(invitation.name ?: invitation.email, style = MaterialTheme.typography.titleMedium)
    // Any deliveryStatus other than exactly "sent" is shown as "Email not sent".
    Text(
        "${invitation.email} · ${invitation.role.replaceFirstChar { it.uppercase() }} · " +
            if (invitation.deliveryStatus == "sent") "Email sent" else "Email not sent",
    )
    Text(
        "Expires ${teamDateLabel(invitation.expiresAt)} · Renewed ${invitation.resendCount} times",
        style = MaterialTheme.typography.bodySmall,
    )
    // The note line is shown only when a note is present.
    invitation.note?.let { Text(it) }
    // Both renew actions pass the invitation id and email, and their descriptions state that the
    // earlier link stops working.
    TextButton(
        onClick = {
            propose(
                busy,
                loading,
                pending,
                viewerRole,
                confirmation,
                "renew_email",
                "Renew invitation for ${invitation.email} and send another email. The previous link becomes invalid",
                invitationId = invitation.id,
                targetEmail = invitation.email,
            )
        },
        enabled = enabled,
    ) { Text(SemanticStrings.renewAndEmail) }
    TextButton(
        onClick = {
            propose(
                busy,
                loading,
                pending,
                viewerRole,
                confirmation,
                "renew_copy",
                "Generate a new invitation link for ${invitation.email}. The previous link becomes invalid",
                invitationId = invitation.id,
                targetEmail = invitation.email,
            )
        },
        enabled = enabled,
    ) { Text(SemanticStrings.renewAndCopy) }
    // Revoke passes only the invitation id, leaving targetEmail at whatever propose defaults it
    // to.
    TextButton(
        onClick = {
            propose(
                busy,
                loading,
                pending,
                viewerRole,
                confirmation,
                "revoke",
                "Revoke invitation for ${invitation.email}. It will no longer grant access",
                invitationId = invitation.id,
            )
        },
        enabled = enabled,
    ) { Text(SemanticStrings.revokeInvitation) }
}
