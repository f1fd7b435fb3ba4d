/*
 * Packages closing the draft panel as a no-argument callback; every call delegates to
 * closeCampaignDraftPanel with the stored token and onClose.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.CampaignDraftWorkspace

internal class CampaignDraftCloseAction(
    private val workflow: CampaignDraftWorkspace,
    private val token: String,
    private val onClose: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        closeCampaignDraftPanel(workflow, token, onClose)
    }
}
