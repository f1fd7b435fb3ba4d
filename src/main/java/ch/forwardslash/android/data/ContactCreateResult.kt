/*
 * Either a save receipt or a failure message for the user.
 */
package ch.forwardslash.android.data

sealed interface ContactCreateResult {
    data class Ready(val receipt: ContactCreateReceipt) : ContactCreateResult
    data class Failed(val message: String) : ContactCreateResult
}
