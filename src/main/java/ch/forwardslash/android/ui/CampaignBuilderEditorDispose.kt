/*
 * Tears down an editor session when its Compose effect is disposed: it detaches the lifecycle
 * observer, then closes the workspace entry for the token.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import ch.forwardslash.android.data.CampaignBuilderWorkspace

internal class CampaignBuilderEditorDispose(
    private val lifecycle: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val workflow: CampaignBuilderWorkspace,
    private val token: String,
) : DisposableEffectResult {
    override fun dispose() {
        // Detaching first keeps lifecycle events from reaching the observer once the session is
        // closed.
        lifecycle.lifecycle.removeObserver(observer)
        workflow.close(token)
    }
}
