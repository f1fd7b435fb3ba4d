/*
 * Renders a Close text button that forwards all of its constructor state to requestClose. That
 * includes the shared discard review slot, the acknowledged flag and the workspace token, with
 * onSaved passed on as the onClosed callback.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import ch.forwardslash.android.data.CampaignBuilderView
import ch.forwardslash.android.data.CampaignBuilderWorkspace

internal class CampaignBuilderCloseButton(private val view: CampaignBuilderView, private val discard: MutableState<CampaignDiscardReview?>, private val workflow: CampaignBuilderWorkspace, private val token: String, private val acknowledged: MutableState<Boolean>, private val onSaved: () -> Unit, private val onDismiss: () -> Unit) {
    @Composable
    operator fun invoke() {
        // The click lambda is rebuilt only when one of these seven inputs changes, so
        // recomposition keeps the same handler instance otherwise.
        val onClick = remember(view, discard, workflow, token, acknowledged, onSaved, onDismiss) {
                {
                    requestClose(view = view, discard = discard, workflow = workflow, token = token, onClosed = onSaved, onDismiss = onDismiss, acknowledged = acknowledged)
                }
            }
        // Closing is blocked while the view has a pending operation
        TextButton(onClick = onClick, enabled = !view.pending) {
            Text("Close")
        }
    }
}
