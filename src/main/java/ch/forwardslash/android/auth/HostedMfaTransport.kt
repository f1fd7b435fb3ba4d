/*
 * Declares a completion call that delivers its HostedMfaReply through result and returns a
 * HostedMfaCancel.
 */
package ch.forwardslash.android.auth

interface HostedMfaTransport {
    fun complete(
        challenge: String,
        code: String?,
        deviceId: String?,
        admit: () -> Boolean,
        result: (HostedMfaReply) -> Unit
    ): HostedMfaCancel
}
