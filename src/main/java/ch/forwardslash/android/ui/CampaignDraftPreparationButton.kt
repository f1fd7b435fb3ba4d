/*
 * Shows the confirm button for a draft review ticket; a click hands the workspace's confirm for
 * the token and ticket to runCampaignDraftPreparation with the given coroutine scope.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

import ch.forwardslash.android.data.CampaignDraftReview
import ch.forwardslash.android.data.CampaignDraftView
import ch.forwardslash.android.data.CampaignDraftWorkspace

import kotlinx.coroutines.CoroutineScope

internal class CampaignDraftPreparationButton(
    private val coroutine: CoroutineScope,
    private val workflow: CampaignDraftWorkspace,
    private val token: String,
    private val ticket: CampaignDraftReview,
    private val view: CampaignDraftView,
) {
    @Composable
    operator fun invoke() {
        // Disabled while view.busy is set. The label follows ticket.kind: "release" and "replay"
        // get their own text, and any other kind falls back to generating reviewed drafts.
        TextButton(
            onClick = { runCampaignDraftPreparation(coroutine) { workflow.confirm(token, ticket) } },
            enabled = !view.busy,
            content = {
                Text(if (ticket.kind == "release") {
                    "Release tracking"
                } else if (ticket.kind == "replay") {
                    "Replay exact original"
                } else {
                    "Generate reviewed drafts"
                })
            },
        )
    }
}
