/*
 * Lets a DisposableEffect free its WelcomeScene when disposal runs.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.DisposableEffectResult

/** Releases the welcome scene when the wide hero leaves composition. */
class WideHeroDisposable(
    private val scene: WelcomeScene,
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or restarts.
     */
    override fun dispose() {
        scene.release()
    }
}
