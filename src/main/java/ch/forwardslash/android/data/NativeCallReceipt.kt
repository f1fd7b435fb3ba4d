/*
 * Immutable value holding a required string id and an integer version.
 */
package ch.forwardslash.android.data

data class NativeCallReceipt(
    val id: String,
    val version: Int,
)
