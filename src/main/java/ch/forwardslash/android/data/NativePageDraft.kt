/*
 * Holds draft JSON together with its actor id and optional original.
 */
package ch.forwardslash.android.data

internal data class NativePageDraft(
    val json: String,
    val actorId: String,
    val original: NativePageOriginal?
)
