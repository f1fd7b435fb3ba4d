/*
 * Turns account reads into AppState: the profile of /api/auth/me (or a workspace key's profile)
 * becomes SignedIn, a check that could not run becomes RestoreUnavailable, a rejected one
 * SignedOut. restoreConnection is the launch step: it reads the saved connection's account until
 * the read is not stale, and forgets a saved connection the server rejects.
 */
package ch.forwardslash.android

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.auth.SavedConnectionDisposition
import ch.forwardslash.android.auth.SavedConnectionReadGuard
import ch.forwardslash.android.auth.savedConnectionDisposition
import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.currentWorkspaceRole
import ch.forwardslash.android.data.parseWorkspaceContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** SignedIn from a successful profile read; otherwise SignedOut with the response's message. */
internal fun authenticatedState(response: ApiResponse): AppState {
    val data = response.body?.optJSONObject("data")
    if (!response.isSuccess || data == null) {
        return AppState.SignedOut(response.message ?: "The account could not be confirmed. Sign in again.")
    }
    val user = data.optJSONObject("user")
    val email = user?.optString("email").orEmpty()
    val context = parseWorkspaceContext(data)
    return AppState.SignedIn(
        name = user?.optString("name").orEmpty().ifBlank { email },
        email = email,
        tenantId = context.tenantId,
        workspace = context.name,
        workspaces = context.options,
        role = currentWorkspaceRole(data),
    )
}

/** The connection is saved but its account could not be checked now. */
internal fun retryConnectionState(): AppState =
    AppState.RestoreUnavailable("Your secure connection is saved. Retry the account check when online.")

/** The account read that follows a password or MFA sign-in. */
internal fun acceptedAccountState(response: ApiResponse): AppState =
    when (savedConnectionDisposition(response.status, response.errorCode)) {
        SavedConnectionDisposition.VERIFIED -> authenticatedState(response)
        SavedConnectionDisposition.SIGN_IN -> AppState.SignedOut(response.message)
        else -> retryConnectionState()
    }

/** Restore at launch; a newer connection read started meanwhile makes this one write nothing. */
internal suspend fun restoreConnection(
    connectionReads: SavedConnectionReadGuard,
    api: ForwardslashApi,
    state: MutableState<AppState>,
) {
    while (true) {
        val ticket = connectionReads.begin()
        if (!api.hasSession()) {
            state.value = AppState.SignedOut()
            return
        }
        val response = withContext(Dispatchers.IO) { api.currentUser() }
        if (!connectionReads.accepts(ticket)) return
        state.value = when (savedConnectionDisposition(response.status, response.errorCode)) {
            SavedConnectionDisposition.VERIFIED -> authenticatedState(response)
            SavedConnectionDisposition.RETRY -> retryConnectionState()
            SavedConnectionDisposition.SIGN_IN -> AppState.SignedOut().also { api.forgetSavedConnection() }
            // The saved connection changed while it was read: read it again.
            SavedConnectionDisposition.STALE -> continue
        }
        return
    }
}
