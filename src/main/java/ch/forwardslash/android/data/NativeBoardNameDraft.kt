/*
 * Pairs a task snapshot with a string value for its name.
 */
package ch.forwardslash.android.data

data class NativeBoardNameDraft(
    val source: NativeBoardTaskSnapshot,
    val value: String,
)
