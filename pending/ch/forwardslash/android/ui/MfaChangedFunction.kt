/*
 * Wraps HostedWebHost.mfaChanged as a function value that forwards each HostedMfaState update
 * unchanged.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.auth.HostedMfaState

internal class MfaChangedFunction(private val receiver: HostedWebHost) : (HostedMfaState) -> Unit {
    override fun invoke(state: HostedMfaState) {
        receiver.mfaChanged(state)
    }
}
