/*
 * Renders the final "Confirm remove" button of the attachment removal flow. On click, it first
 * rechecks the held review token against the presenter, state, confirmation holder and mounted
 * flag through nativeBoardAttachmentsScreenReviewValid. Only if that passes does it start
 * nativeBoardAttachmentsScreenRemove.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeBoardAttachmentEvidence
import ch.forwardslash.android.data.NativeBoardAttachmentReview
import ch.forwardslash.android.data.NativeBoardAttachmentSave
import ch.forwardslash.android.data.NativeBoardConversationPresentation
import ch.forwardslash.android.data.NativeBoardConversationRenderGate

import kotlin.Pair
import kotlin.Unit

import kotlinx.coroutines.CoroutineScope

/**
 * The MutableState holders (confirmation, mounted, saveTicket, release) are shared with the
 * screen-level functions they are passed to. The release holder carries a review paired with its
 * evidence.
 */
internal class NativeBoardAttachmentRemoveButton(
    private val token: NativeBoardAttachmentReview,
    private val presenter: String,
    private val state: NativeBoardAttachmentsState,
    private val renderGate: NativeBoardConversationRenderGate,
    private val render: NativeBoardConversationPresentation,
    private val scope: CoroutineScope,
    private val api: ForwardslashApi,
    private val workspaceId: String,
    private val onSessionExpired: () -> Unit,
    private val confirmation: MutableState<NativeBoardAttachmentReview?>,
    private val mounted: MutableState<Boolean>,
    private val saveTicket: MutableState<NativeBoardAttachmentSave?>,
    private val release: MutableState<Pair<NativeBoardAttachmentReview, NativeBoardAttachmentEvidence>?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(
            onClick = {
                if (nativeBoardAttachmentsScreenReviewValid(token, presenter, state, confirmation, mounted)) {
                    // Validity is checked when the button is tapped, not when it is composed. A
                    // token that no longer matches the current state therefore does nothing. Of
                    // the token, only its command is passed on to the removal.
                    nativeBoardAttachmentsScreenRemove(state, scope, presenter, renderGate, render, mounted, saveTicket, confirmation, release, onSessionExpired, workspaceId, api, token.command)
                }
            },
        ) { Text("Confirm remove") }
    }
}
