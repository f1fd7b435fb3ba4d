/*
 * Disposal result that clears the shared mounted flag once its effect leaves composition.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class MountedDisposable(private val mounted: MutableState<Boolean>) : DisposableEffectResult {
	override fun dispose() {
		this.mounted.value = false
	}
}
