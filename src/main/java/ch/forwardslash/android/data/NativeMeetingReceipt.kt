/*
 * Value pairing an action with a calendarSync string; taskId defaults to null.
 */
package ch.forwardslash.android.data

data class NativeMeetingReceipt(
    val action: String,
    val calendarSync: String,
    val taskId: String? = null
)
