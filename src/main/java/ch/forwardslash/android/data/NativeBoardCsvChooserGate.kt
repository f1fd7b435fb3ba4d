/*
 * Lets the chooser launch at most once, and only when mounted, visible and matching.
 */
package ch.forwardslash.android.data

internal class NativeBoardCsvChooserGate {
    private var launched = false

    fun take(mounted: Boolean, visible: Boolean, matching: Boolean): Boolean =
        (!launched && mounted && visible && matching).also { if (it) launched = true }
}
