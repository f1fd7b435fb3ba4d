/*
 * Single-method functional interface for a cancel action, so a Kotlin lambda can implement it.
 */
package ch.forwardslash.android.auth

fun interface HostedMfaCancel {
    fun cancel()
}
