/*
 * Immutable value pairing a command with an optional id and a numeric epoch.
 */
package ch.forwardslash.android.data

data class NativeCallReadNeed(
    val command: NativeCallCommand,
    val id: String?,
    val epoch: Long,
)
