/*
 * Submits an MFA code for the challenge held in the current Mfa state. It then moves on to the
 * account, returns to signed-out, or stays on Mfa with the error message.
 */
package ch.forwardslash.android

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.auth.SavedConnectionReadGuard
import ch.forwardslash.android.data.ForwardslashApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun completeMfa(
    connectionReads: SavedConnectionReadGuard,
    ticket: Long,
    current: AppState,
    api: ForwardslashApi,
    code: String,
    state: MutableState<AppState>
) {
    // This cast throws unless current is AppState.Mfa, so callers must only invoke this from the
    // MFA step.
    val challenge = (current as AppState.Mfa).challenge
    val response = withContext(Dispatchers.IO) { api.completeMfa(challenge, code) }
    // Drop the result if a newer connection read has started.
    if (!connectionReads.accepts(ticket)) return
    when {
        response.isSuccess -> {
            val accountResponse = withContext(Dispatchers.IO) { api.currentUser() }
            if (connectionReads.accepts(ticket)) state.value = acceptedAccountState(accountResponse)
        }
        // An expired challenge cannot be reused, so the user restarts. Other failures keep the
        // same challenge for another attempt.
        response.errorCode.equals("challenge_expired", ignoreCase = true) -> {
            state.value = AppState.SignedOut("This sign-in step expired. Start again.")
        }
        else -> state.value = AppState.Mfa(current.challenge, response.message)
    }
}
