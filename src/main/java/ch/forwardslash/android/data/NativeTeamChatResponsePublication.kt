/*
 * Pairs an invalidated flag with a callback that reports whether this is still current; data-class
 * equality compares that lambda by reference.
 */
package ch.forwardslash.android.data

internal data class NativeTeamChatResponsePublication(
    val invalidated: Boolean,
    val current: () -> Boolean,
)
