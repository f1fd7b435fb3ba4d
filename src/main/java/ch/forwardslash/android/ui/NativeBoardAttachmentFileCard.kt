/*
 * Renders one attachment as a card with its filename, its content type and byte size, and Save and
 * Remove buttons. Both buttons are enabled only when nativeBoardAttachmentsScreenIdle passes for
 * the shared state, presenter, render gate, mounted flag and save ticket. A click hands these same
 * holders to the screen-level handlers. Save goes to nativeBoardAttachmentsScreenAction, and
 * Remove goes to nativeBoardAttachmentsScreenRequestRemove, which also receives the confirmation
 * holder.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Composable

import ch.forwardslash.android.data.NativeBoardAttachment
import ch.forwardslash.android.data.NativeBoardAttachmentReview
import ch.forwardslash.android.data.NativeBoardAttachmentSave
import ch.forwardslash.android.data.NativeBoardAttachmentsSnapshot
import ch.forwardslash.android.data.NativeBoardConversationPresentation
import ch.forwardslash.android.data.NativeBoardConversationRenderGate

/**
 * The card is itself a composable lambda over ColumnScope, so an instance can be passed wherever
 * such a content block is expected, with every dependency fixed at construction.
 */
internal class NativeBoardAttachmentFileCard(
    private val file: NativeBoardAttachment,
    private val state: NativeBoardAttachmentsState,
    private val presenter: String,
    private val renderGate: NativeBoardConversationRenderGate,
    private val render: NativeBoardConversationPresentation,
    private val actual: NativeBoardAttachmentsSnapshot,
    private val mounted: MutableState<Boolean>,
    private val saveTicket: MutableState<NativeBoardAttachmentSave?>,
    private val confirmation: MutableState<NativeBoardAttachmentReview?>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Column {
            Text(file.filename)
            // The size is shown raw, so a 1024-byte PDF reads as "application/pdf · 1024 bytes".
            Text("${file.contentType} · ${file.size} bytes")
            Row {
                // Save passes the snapshot, save ticket and file to the action handler. How the
                // ticket is claimed is decided there, not in this card.
                TextButton(
                    onClick = {
                        NativeBoardAttachmentSaveAction(actual, file, presenter, state, renderGate, render, mounted, saveTicket)()
                    },
                    // Saving is limited to files of at most 25 MiB.
                    enabled = nativeBoardAttachmentsScreenIdle(state, presenter, renderGate, render, mounted, saveTicket) && file.size <= 26_214_400L,
                ) { Text("Save") }
                // Besides being idle, Remove needs write permission, no held intent, and a board
                // whose canWrite is exactly true. A null board yields null, which is not equal to
                // true, so the button stays disabled.
                TextButton(
                    onClick = {
                        NativeBoardAttachmentDeleteAction(state, this, presenter, renderGate, render, mounted, saveTicket, actual, file, confirmation)()
                    },
                    enabled = nativeBoardAttachmentsScreenIdle(state, presenter, renderGate, render, mounted, saveTicket) && state.writeAllowed && !state.holdsIntent && actual.source.board?.canWrite == true,
                ) { Text("Remove") }
            }
            // The notice uses the same bound that disables Save. A 26_214_401-byte file shows it,
            // while one of exactly 26_214_400 bytes (25 × 1024 × 1024) does not.
            if (file.size > 26_214_400L) Text("This existing file exceeds the native 25 MiB save bound.")
        }
    }
}
