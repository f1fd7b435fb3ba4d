/*
 * Holds the mutable state of one chat read: its owner, revision, liveness check, selection,
 * starting sequence and parked messages, with an optional search query and hit.
 */
package ch.forwardslash.android.data

internal class NativeTeamChatRead(
    internal val owner: NativeTeamChatPresentation,
    internal val revision: Long,
    internal val lifetime: () -> Boolean,
    internal val selected: Pair<String, String>?,
    internal val after: Long,
    internal var parked: List<NativeTeamChatMessage>,
    internal var query: String? = null,
    internal var hit: NativeTeamChatSearchHit? = null,
) {
    /**
     * The class has no methods, so these fields change only from outside.
     */
    internal var actor: NativeWorkspaceAuthority? = null
    internal var consumed: Boolean = false
    internal var ordinal: Long = 0
    /**
     * Stays null until a publication is assigned.
     */
    internal var terminal: NativeTeamChatResponsePublication? = null
    internal var terminalConsumed: Boolean = false
}
