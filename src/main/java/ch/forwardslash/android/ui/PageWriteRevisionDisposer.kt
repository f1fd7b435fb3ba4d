/*
 * Compose effect disposal that calls unlisten on page writes for owner when the effect leaves
 * composition.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.DisposableEffectResult

import ch.forwardslash.android.data.ForwardslashApi

@Suppress("FunctionName")
private class PageWriteRevisionDisposer(
    private val api: ForwardslashApi,
    private val owner: Any,
) : DisposableEffectResult {
    override fun dispose() {
        api.nativePageWrites.unlisten(owner)
    }
}
