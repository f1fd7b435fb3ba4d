/*
 * Pairs a task snapshot with its share list, which may be absent.
 */
package ch.forwardslash.android.data

data class NativeBoardShareSnapshot(
    val source: NativeBoardTaskSnapshot,
    val shares: List<NativeBoardShare>?
) {
    /**
     * False whenever the board is null or the share list is null.
     */
    val owned: Boolean get() = source.board?.canManage == true && shares != null
}
