/*
 * Records whether an item was deleted, plus optional created and updated time strings.
 */
package ch.forwardslash.android.data

data class NativeBoardLifecycleReceipt(
    val deleted: Boolean,
    val createdAt: String?,
    val updatedAt: String?,
)
