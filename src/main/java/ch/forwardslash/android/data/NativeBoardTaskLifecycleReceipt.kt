/*
 * Lifecycle outcome with an optional task and an optional deletion flag, both defaulting to null.
 */
package ch.forwardslash.android.data

internal data class NativeBoardTaskLifecycleReceipt(
    val item: NativeBoardTask? = null,
    val deleted: Boolean? = null
)
