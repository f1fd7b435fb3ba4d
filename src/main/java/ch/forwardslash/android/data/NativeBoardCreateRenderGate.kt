/*
 * Remembers the latest captured presentation token so stale tokens can be rejected before
 * rendering.
 */
package ch.forwardslash.android.data

class NativeBoardCreateRenderGate {
    private var latest: NativeBoardCreatePresentation? = null

    fun capture(generation: Long, access: Long): NativeBoardCreatePresentation {
        latest = NativeBoardCreatePresentation(generation, access)
        return latest!!
    }

    /**
     * Data-class equality includes the random instance, so an earlier capture with identical
     * numbers still fails.
     */
    fun current(
        token: NativeBoardCreatePresentation,
        mounted: Boolean,
        visible: Boolean,
        generation: Long,
        access: Long,
    ): Boolean =
        token == latest && mounted && visible && token.generation == generation && token.access == access
}
