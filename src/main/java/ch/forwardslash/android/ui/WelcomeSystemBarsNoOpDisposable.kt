/*
 * Gives an effect that changed nothing a result it can still return.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.DisposableEffectResult

/** Disposal result used when there is nothing to restore. */
class WelcomeSystemBarsNoOpDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
