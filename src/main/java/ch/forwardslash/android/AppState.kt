/*
 * Models the app's session states as a closed set, so a when over AppState must handle loading,
 * signed out, restore failure, MFA challenge and signed in.
 */
package ch.forwardslash.android

import ch.forwardslash.android.data.WorkspaceOption
import ch.forwardslash.android.data.canManageWorkspace

sealed interface AppState {
    data object Loading : AppState

    data class SignedOut(val message: String? = null) : AppState

    data class RestoreUnavailable(val message: String) : AppState

    data class Mfa(val challenge: String, val message: String? = null) : AppState

    data class SignedIn(
        val name: String,
        val email: String,
        val tenantId: String,
        val workspace: String,
        val workspaces: List<WorkspaceOption>,
        val role: String?,
    ) : AppState {
        /**
         * Computed from role on every read through canManageWorkspace, so it always follows role.
         */
        val canManageAutomations: Boolean
            get() = canManageWorkspace(role)
    }
}
