/*
 * Lists the outcomes hostedMfaReply can produce. Approved carries the receipt and hides it from
 * toString, and RateLimited carries its wait in milliseconds.
 */
package ch.forwardslash.android.auth

sealed interface HostedMfaReply {
    data object Pending : HostedMfaReply
    data object Denied : HostedMfaReply
    data object Expired : HostedMfaReply
    data object InvalidCode : HostedMfaReply
    data object Uncertain : HostedMfaReply
    class Approved(val receipt: HostedMfaReceipt) : HostedMfaReply {
        override fun toString(): String = "Approved(redacted)"
    }

    data class RateLimited(val waitMillis: Long) : HostedMfaReply
}
