/*
 * Immutable result value in which every field has a default, so TeamSettingsReceipt() builds an
 * empty receipt.
 */
package ch.forwardslash.android.data

data class TeamSettingsReceipt(
    val invitations: List<TeamInvitationReceipt> = emptyList(),
    val changedRole: String? = null,
    val workspaceName: String? = null,
    val billingDeferred: Boolean = false,
)
