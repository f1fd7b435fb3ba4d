/*
 * Click handler that asks for an attachment to be saved by putting a NativeBoardAttachmentSave
 * ticket into the shared saveTicket state. It saves nothing itself. A ticket is written only when
 * isIdle accepts the current state, render and mounted values, and the file is still present in
 * the snapshot and within the size limit.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.NativeBoardAttachment
import ch.forwardslash.android.data.NativeBoardAttachmentSave
import ch.forwardslash.android.data.NativeBoardAttachmentsSnapshot
import ch.forwardslash.android.data.NativeBoardConversationPresentation
import ch.forwardslash.android.data.NativeBoardConversationRenderGate
import ch.forwardslash.android.data.nativeBoardAttachmentPresent

internal class NativeBoardAttachmentSaveAction(
    private val actual: NativeBoardAttachmentsSnapshot,
    private val file: NativeBoardAttachment,
    private val presenter: String,
    private val state: NativeBoardAttachmentsState,
    private val renderGate: NativeBoardConversationRenderGate,
    private val render: NativeBoardConversationPresentation,
    private val mounted: MutableState<Boolean>,
    private val saveTicket: MutableState<NativeBoardAttachmentSave?>,
) : () -> Unit {
    override fun invoke() {
        if (nativeBoardAttachmentsScreenIdle(state, presenter, renderGate, render, mounted, saveTicket)) {
            // Files larger than 25 MiB are not saved.
            if (
                nativeBoardAttachmentPresent(actual, file) && file.size <= 26_214_400L
            ) {
                // The size bound is inclusive, so a file of exactly 26_214_400 bytes (25 × 1024 ×
                // 1024) still gets a ticket. The ticket records state.access as it is at click
                // time.
                saveTicket.value =
                    NativeBoardAttachmentSave(
                        actual,
                        file,
                        presenter,
                        state.access,
                    )
            }
        }
    }
}
