/*
 * Captures one editor load request so a coroutine can run it later; run passes the token, both ids
 * and discardEdits straight to the workspace's load.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.CampaignBuilderWorkspace

internal class CampaignBuilderEditorLoader(
    private val workflow: CampaignBuilderWorkspace,
    private val token: String,
    private val workspaceId: String,
    private val campaignId: String,
    private val discardEdits: Boolean,
) {
    suspend fun run() = workflow.load(token, workspaceId, campaignId, discardEdits)
}
