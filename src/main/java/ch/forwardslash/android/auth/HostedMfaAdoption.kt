/*
 * Names three outcome states: acknowledged, failed and unsettled.
 */
package ch.forwardslash.android.auth

enum class HostedMfaAdoption {
    ACKNOWLEDGED, FAILED, UNSETTLED,
}
