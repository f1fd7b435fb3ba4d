/*
 * Signs in with email and password, then either moves to the MFA step or confirms the account into
 * the shared state. The caller supplies the ticket, so each state write is skipped once a newer
 * connection read has started.
 */
package ch.forwardslash.android

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.auth.SavedConnectionReadGuard
import ch.forwardslash.android.data.ForwardslashApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun signIn(
    connectionReads: SavedConnectionReadGuard,
    ticket: Long,
    api: ForwardslashApi,
    email: String,
    password: String,
    state: MutableState<AppState>
) {
    val response = withContext(Dispatchers.IO) { api.login(email, password) }
    // Drop the result if a newer connection read has started.
    if (!connectionReads.accepts(ticket)) return
    val data = response.body?.optJSONObject("data")
    val challenge = data?.optString("challenge")?.takeIf { it.isNotBlank() }
    // MFA is chosen only if the call succeeded, mfaRequired is true and the challenge is
    // non-blank. Any other success goes to the account check.
    if (response.isSuccess && data != null && data.optBoolean("mfaRequired", false) && challenge != null) {
        state.value = AppState.Mfa(challenge)
    } else if (!response.isSuccess) {
        state.value = AppState.SignedOut(response.message ?: "Sign-in could not be completed.")
    } else {
        val accountResponse = withContext(Dispatchers.IO) { api.currentUser() }
        if (connectionReads.accepts(ticket)) state.value = acceptedAccountState(accountResponse)
    }
}
