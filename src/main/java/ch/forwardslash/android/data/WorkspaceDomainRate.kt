/*
 * Immutable value of three strings; amount is kept as text, not parsed.
 */
package ch.forwardslash.android.data

data class WorkspaceDomainRate(
    val amount: String,
    val currency: String,
    val period: String
)
