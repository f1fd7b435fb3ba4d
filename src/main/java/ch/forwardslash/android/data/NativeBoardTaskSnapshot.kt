/*
 * Holds one board read for a workspace, actor and board, and picks out the task matching seq.
 */
package ch.forwardslash.android.data

// A board snapshot keyed by workspace, actor, board and seq. `item` is present only
// when exactly one task of the board has this seq; none or several give null.
data class NativeBoardTaskSnapshot(
    val workspaceId: String,
    val actorId: String,
    val boardId: String,
    val seq: Int,
    val board: NativeTaskBoard?
) {
    /**
     * Derived from board on each access, so it is left out of equals, hashCode and copy.
     */
    val item: NativeBoardTask?
        get() = board?.items?.singleOrNull { it.seq == seq }
}
