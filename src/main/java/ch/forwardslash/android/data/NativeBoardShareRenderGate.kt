/*
 * Keeps the last captured presentation token so callers can check whether a render still holds.
 * Each capture replaces the previous token, so current returns false for any older token.
 */
package ch.forwardslash.android.data

internal class NativeBoardShareRenderGate {
    /**
     * Null until the first capture, so before then current returns false for every token.
     */
    private var latest: NativeBoardSharePresentation? = null

    fun capture(generation: Long, access: Long): NativeBoardSharePresentation {
        val token = NativeBoardSharePresentation(generation, access)
        latest = token
        return token
    }

    // A token is current only if it is the last one captured and the view state still matches it.
    fun current(
        token: NativeBoardSharePresentation,
        mounted: Boolean,
        visible: Boolean,
        generation: Long,
        access: Long,
    ): Boolean = token == latest &&
        mounted &&
        visible &&
        token.generation == generation &&
        token.access == access
}
