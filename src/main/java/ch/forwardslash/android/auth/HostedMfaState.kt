/*
 * Pairs a HostedMfaPhase with an optional message.
 */
package ch.forwardslash.android.auth

data class HostedMfaState(val phase: HostedMfaPhase, val message: String? = null)
