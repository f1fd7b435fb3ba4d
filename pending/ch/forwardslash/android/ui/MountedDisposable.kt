/*
 * A dispose result that sets mounted to false, so later async writes can check it first.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class MountedDisposable(
    private val mounted: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() { setMounted(mounted, false) }
}
