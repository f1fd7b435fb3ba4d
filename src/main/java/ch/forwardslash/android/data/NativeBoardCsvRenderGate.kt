/*
 * Remembers the latest captured presentation token for later currency checks.
 */
package ch.forwardslash.android.data

class NativeBoardCsvRenderGate {
    /**
     * Null until the first capture.
     */
    private var latest: NativeBoardCsvPresentation? = null

    // Each capture gets a fresh revision and becomes the latest token.
    fun capture(
        generation: Long,
        access: Long,
    ) = NativeBoardCsvPresentation(
        generation = generation,
        access = access,
    ).also { latest = it }

    /**
     * Combines mounted and visible into one flag before delegating with the latest token.
     */
    fun current(
        token: NativeBoardCsvPresentation,
        mounted: Boolean,
        visible: Boolean,
        generation: Long,
        access: Long,
    ) = currentNativeBoardCsvPresentation(
        token,
        latest,
        mounted && visible,
        generation,
        access,
    )
}
