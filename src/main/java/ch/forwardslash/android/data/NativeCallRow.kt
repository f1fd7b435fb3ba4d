/*
 * Immutable call record where only id is required; all other fields, including both nested
 * references, are nullable.
 */
package ch.forwardslash.android.data

data class NativeCallRow(
    val id: String,
    val direction: String?,
    val fromNumber: String?,
    val toNumber: String?,
    val status: String?,
    val outcome: String?,
    val startedAt: String?,
    val company: NativeCallRef?,
    val contact: NativeCallRef?,
)
