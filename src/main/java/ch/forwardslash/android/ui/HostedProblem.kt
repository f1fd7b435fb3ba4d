/*
 * Pairs a problem kind with the email it concerns.
 */
package ch.forwardslash.android.ui

internal data class HostedProblem(val kind: Kind, val email: String) {
    enum class Kind { NOT_FOUND, NO_PASSWORD }
}
