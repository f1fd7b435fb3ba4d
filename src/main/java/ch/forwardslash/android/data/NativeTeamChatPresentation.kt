/*
 * Pairs a numeric serial with a workspace; as a data class, two instances are equal only when both
 * fields match.
 */
package ch.forwardslash.android.data

internal data class NativeTeamChatPresentation(
    val serial: Long,
    val workspace: String,
)
