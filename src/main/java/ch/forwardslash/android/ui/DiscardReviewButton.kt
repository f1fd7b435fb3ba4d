/*
 * Renders a Discard button for one pending discard review ticket. A click clears the shared
 * discard slot and asks the workspace to drop the local draft named by the ticket's scope, source
 * and edit. Only if that call returns true does it either close the dialog through close or reload
 * the campaign through load.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import ch.forwardslash.android.data.CampaignBuilderWorkspace

import kotlinx.coroutines.CoroutineScope

internal class DiscardReviewButton(private val discard: MutableState<CampaignDiscardReview?>, private val workflow: CampaignBuilderWorkspace, private val token: String, private val ticket: CampaignDiscardReview, private val acknowledged: MutableState<Boolean>, private val onSaved: () -> Unit, private val onDismiss: () -> Unit, private val coroutine: CoroutineScope, private val workspaceId: String, private val campaignId: String) {
    @Composable
    operator fun invoke() {
        val onClick = remember(discard, workflow, token, ticket, acknowledged, onSaved, onDismiss, coroutine, workspaceId, campaignId) {
                {
                    // The slot is cleared before the discard call, so it stays empty even when
                    // discardLocalDraft returns false and nothing else runs.
                    discard.value = null
                    if (workflow.discardLocalDraft(token = token, expectedScope = ticket.scope, expectedSource = ticket.source, expectedEdit = ticket.edit)) {
                        // After discarding, either close the dialog or reload the campaign
                        val isClose = ticket.action == "close"
                        // Only the exact action string close takes the close path. Any other
                        // action value reloads the campaign instead.
                        if (isClose) {
                            close(workspace = workflow, token = token, onSaved = onSaved, onDismiss = onDismiss, acknowledged = acknowledged.value)
                        } else {
                            // The reload uses the same workspaceId and campaignId this button was
                            // built with.
                            load(scope = coroutine, workspace = workflow, token = token, workspaceId = workspaceId, campaignId = campaignId)
                        }
                    }
                }
            }
        TextButton(onClick = onClick) {
            Text("Discard")
        }
    }
}
