/*
 * Groups the account user, workspace currency, memberships and a support-session flag.
 */
package ch.forwardslash.android.data

data class CrmAccountSettings(
    val user: CrmAccountUser,
    val workspaceCurrency: String?,
    val memberships: List<WorkspaceOption>,
    val supportSession: Boolean,
)
