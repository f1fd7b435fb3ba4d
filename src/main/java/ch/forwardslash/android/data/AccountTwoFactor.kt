/*
 * Immutable value holding the enabled and pending flags, compared by value.
 */
package ch.forwardslash.android.data

data class AccountTwoFactor(
    val enabled: Boolean,
    val pending: Boolean,
)
