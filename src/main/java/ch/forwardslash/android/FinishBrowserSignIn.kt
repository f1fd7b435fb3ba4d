/*
 * Completes a browser-approved sign-in. It takes a connection-read ticket, fetches the current
 * user off the main thread, and turns the admission result into the shared app state. A stale read
 * or a SUPERSEDED admission throws CancellationException, and an unconfirmed account throws
 * IllegalStateException carrying the server message.
 */
package ch.forwardslash.android

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.auth.ConnectionAdmission
import ch.forwardslash.android.auth.SavedConnectionReadGuard
import ch.forwardslash.android.auth.checkedConnectionAdmission
import ch.forwardslash.android.data.ForwardslashApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun finishBrowserSignIn(
    connectionReads: SavedConnectionReadGuard,
    api: ForwardslashApi,
    state: MutableState<AppState>,
    challenge: String
): ConnectionAdmission {
    // Taking the ticket before the fetch means any read started during the request makes the check
    // below fail.
    val ticket = connectionReads.begin()
    val accountResponse = withContext(Dispatchers.IO) { api.currentUser() }
    // A newer connection read has started; this result is stale.
    if (!connectionReads.accepts(ticket)) throw CancellationException()
    val admission = checkedConnectionAdmission(
        accountResponse.status,
        accountResponse.errorCode,
        accountResponse.isSuccess
    ) {
        api.finishBrowserSignIn(challenge)
    }
    // Only ADMITTED and RETRY write state; the other outcomes leave it unchanged and throw.
    when (admission) {
        ConnectionAdmission.ADMITTED -> state.value = authenticatedState(accountResponse)
        ConnectionAdmission.RETRY -> state.value = retryConnectionState()
        ConnectionAdmission.SIGN_IN -> throw IllegalStateException(
            accountResponse.message ?: "The approved account could not be confirmed. Start again."
        )
        ConnectionAdmission.SUPERSEDED -> throw CancellationException()
    }
    return admission
}
