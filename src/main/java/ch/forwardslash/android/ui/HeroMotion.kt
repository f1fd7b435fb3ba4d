/*
 * Bundles reduced-motion and paused flags with a toggle callback.
 */
package ch.forwardslash.android.ui

internal class HeroMotion(
    val reducedMotion: Boolean,
    val paused: Boolean,
    val toggle: () -> Unit,
)
