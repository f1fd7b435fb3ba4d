/*
 * Moves the session to another tenant in three steps: it asks the server to switch, reloads the
 * current user, and accepts the change only when that profile reports the requested tenant. On
 * success it clears all selections for the old workspace and hands the new signed-in state up. A
 * 401 or a profile that does not match ends in session expiry, and other failures set an error
 * message. Every exit path clears switchingWorkspace.
 */
package ch.forwardslash.android

import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.CrmCompany
import ch.forwardslash.android.data.CrmContact
import ch.forwardslash.android.data.CrmModuleItem
import ch.forwardslash.android.data.CrmSearchItem
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.WorkspaceOption

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun switchWorkspace(
    api: ForwardslashApi,
    workspace: WorkspaceOption,
    onWorkspaceChanged: (AppState) -> Unit,
    onSessionExpired: () -> Unit,
    switchingWorkspace: MutableState<Boolean>,
    workspaceSwitchError: MutableState<String?>,
    selected: MutableState<String>,
    selectedCompany: MutableState<CrmCompany?>,
    selectedContact: MutableState<CrmContact?>,
    selectedSearchEmail: MutableState<CrmSearchItem?>,
    selectedSearchResult: MutableState<CrmSearchItem?>,
    selectedModuleRecord: MutableState<CrmModuleItem?>,
    showingWorkspacePicker: MutableState<Boolean>,
) {
    // Both calls run on the IO dispatcher, and the state writes below run after withContext
    // returns to the caller's context.
    val response = withContext(Dispatchers.IO) { api.switchTenant(workspace.id) }
    // 401 is checked before isSuccess, so an expired session is handled as an expiry and not shown
    // as a generic switch error.
    if (response.status == 401) {
        onSessionExpired()
        switchingWorkspace.value = false
        return
    }
    if (!response.isSuccess) {
        // The server's message is used when there is one, and the fixed text is used when it is
        // null.
        workspaceSwitchError.value = response.message ?: "The workspace could not be changed."
        switchingWorkspace.value = false
        return
    }
    val profile = withContext(Dispatchers.IO) { api.currentUser() }
    val profileState = authenticatedState(profile)
    // The session only counts as switched once the profile reports the requested tenant.
    if (profileState is AppState.SignedIn && profileState.tenantId == workspace.id) {
        // Every selection is reset so that no company, contact, search hit or module record from
        // the previous workspace stays open.
        selected.value = "Overview"
        selectedCompany.value = null
        selectedContact.value = null
        selectedSearchEmail.value = null
        selectedSearchResult.value = null
        selectedModuleRecord.value = null
        showingWorkspacePicker.value = false
        onWorkspaceChanged(profileState)
    } else {
        // Reached when the profile is not signed in or names a different tenant.
        onSessionExpired()
    }
    switchingWorkspace.value = false
}
