/*
 * Records a task's seq plus its creation and update timestamps, kept as strings.
 */
package ch.forwardslash.android.data

data class NativeBoardTaskReceipt(
    val seq: Int,
    val createdAt: String,
    val updatedAt: String
)
