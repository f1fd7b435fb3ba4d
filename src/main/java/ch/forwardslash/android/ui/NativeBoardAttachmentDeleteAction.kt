/*
 * Click handler that starts an attachment deletion without deleting anything. When the idle check
 * passes, writes are allowed and no intent is held, it captures a delete description for the file.
 * It stages that description in the shared state. Only if staging succeeds does it publish a
 * NativeBoardAttachmentReview for the user to confirm.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.NativeBoardAttachment
import ch.forwardslash.android.data.NativeBoardAttachmentReview
import ch.forwardslash.android.data.NativeBoardAttachmentSave
import ch.forwardslash.android.data.NativeBoardAttachmentsSnapshot
import ch.forwardslash.android.data.NativeBoardConversationPresentation
import ch.forwardslash.android.data.NativeBoardConversationRenderGate
import ch.forwardslash.android.data.captureNativeBoardAttachmentDelete

internal class NativeBoardAttachmentDeleteAction(
    private val state: NativeBoardAttachmentsState,
    private val row: RowScope,
    private val presenter: String,
    private val renderGate: NativeBoardConversationRenderGate,
    private val render: NativeBoardConversationPresentation,
    private val mounted: MutableState<Boolean>,
    private val saveTicket: MutableState<NativeBoardAttachmentSave?>,
    private val actual: NativeBoardAttachmentsSnapshot,
    private val file: NativeBoardAttachment,
    private val confirmation: MutableState<NativeBoardAttachmentReview?>,
) : () -> Unit {
    override fun invoke() {
        // All three guards must hold; otherwise the click does nothing.
        if (
            nativeBoardAttachmentsScreenIdle(state, presenter, renderGate, render, mounted, saveTicket) &&
            state.writeAllowed && !state.holdsIntent
        ) {
            // runCatching turns any exception from capturing the delete into null, so a failed
            // capture ends the click with no staging and no review.
            runCatching {
                captureNativeBoardAttachmentDelete(actual, file)
            }.getOrNull()?.let { delete ->
                if (state.stage(delete)) {
                    // The review records state.generation and state.access as they are after
                    // staging, together with the staged delete and the presenter.
                    confirmation.value =
                        NativeBoardAttachmentReview(
                            delete,
                            presenter,
                            state.generation,
                            state.access,
                        )
                }
            }
        }
    }
}
