/*
 * Tears down a draft preparation session when its Compose effect is disposed: it detaches the
 * lifecycle observer, hides the token, then closes it.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import ch.forwardslash.android.data.CampaignDraftWorkspace

internal class CampaignDraftPreparationDispose(
    private val lifecycle: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val workflow: CampaignDraftWorkspace,
    private val token: String,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.lifecycle.removeObserver(observer)
        // Visibility is cleared while the token is still open, before close runs.
        workflow.visibility(token, false)
        workflow.close(token)
    }
}
