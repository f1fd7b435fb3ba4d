/*
 * Signs the app out natively, after waiting for an earlier job.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ForwardslashApi

import kotlinx.coroutines.Job

/**
 * Waits for [previous], then, if any native credential is stored, logs out the
 * origin's session when there is one and clears all native credentials.
 * Failures are swallowed; a failed logout still clears the credentials.
 */
internal suspend fun retireNativeCredentials(
    previous: Job?,
    host: HostedWebHost,
) {
    // Joining first puts this after [previous]; null skips the wait.
    previous?.join()
    runCatching {
        if (host.store.hasAnyNativeCredential()) {
            // Logout is tried only when the origin holds a session, but the stored credentials are
            // cleared either way.
            if (host.store.hasSession(host.policy.origin)) {
                runCatching { ForwardslashApi(host.policy.origin, host.store).logout() }
            }
            // A failure inside hasAnyNativeCredential or hasSession stops the clear, because the
            // outer runCatching only absorbs it.
            host.store.clearAllNativeCredentials()
        }
    }
}
