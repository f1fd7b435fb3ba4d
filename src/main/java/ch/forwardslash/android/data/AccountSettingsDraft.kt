/*
 * Immutable value holding five account setting strings, compared field by field.
 */
package ch.forwardslash.android.data

data class AccountSettingsDraft(
    val name: String,
    val email: String,
    val country: String,
    val locale: String,
    val currency: String,
)
