/*
 * Names the states a hosted MFA exchange moves through.
 */
package ch.forwardslash.android.auth

// The phases of a hosted MFA exchange.
enum class HostedMfaPhase {
    CODE,
    WAITING,
    SENDING,
    ADOPTING,
    EXPIRED,
    UNCERTAIN,
    CONSUMED,
}
