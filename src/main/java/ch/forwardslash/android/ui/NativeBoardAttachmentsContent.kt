/*
 * Builds the header item of a task-file list: a back button, a title, a fixed explanation, a
 * reload button and a progress bar. Both buttons first call rendered with the same state,
 * presenter, gate, presentation and mounted flag, and act only when it returns true. Reload hands
 * the constructor's state, scope, API, ids, session callback and save and review holders to load.
 * The reload button stays disabled while the state is hidden, loading or busy, or while a save
 * ticket is set, so a reload cannot start during a save.
 */
package ch.forwardslash.android.ui

import android.net.Uri
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeBoardAttachmentEvidence
import ch.forwardslash.android.data.NativeBoardAttachmentReview
import ch.forwardslash.android.data.NativeBoardAttachmentSave
import ch.forwardslash.android.data.NativeBoardConversationPresentation
import ch.forwardslash.android.data.NativeBoardConversationRenderGate
import kotlinx.coroutines.CoroutineScope

/**
 * Keeps every value Render and load need as fields; saveTicket.value is read during composition,
 * so setting or clearing it recomposes the item and flips the reload button's enabled flag.
 */
internal class NativeBoardAttachmentsContent(
    private val state: NativeBoardAttachmentsState,
    private val presenter: String,
    private val renderGate: NativeBoardConversationRenderGate,
    private val render: NativeBoardConversationPresentation,
    private val onBack: () -> Unit,
    private val scope: CoroutineScope,
    private val api: ForwardslashApi,
    private val workspaceId: String,
    private val onSessionExpired: () -> Unit,
    private val boardId: String?,
    private val mounted: MutableState<Boolean>,
    private val saveTicket: MutableState<NativeBoardAttachmentSave?>,
    private val saveUri: MutableState<Uri?>,
    private val confirmation: MutableState<NativeBoardAttachmentReview?>,
    private val release: MutableState<Pair<NativeBoardAttachmentReview, NativeBoardAttachmentEvidence>?>,
) {
    /**
     * Emits exactly one item, so the whole header scrolls with the list instead of staying pinned.
     */
    fun LazyListScope.Render() {
        item {
            TextButton(
                onClick = {
                    if (rendered(state, presenter, renderGate, render, mounted)) {
                        onBack()
                    }
                },
            ) { Text("Surface files") }
            Text("Task files", style = MaterialTheme.typography.headlineMedium)
            Text(
                "Read the complete file register for one actual task. Save verified bytes to a document; files are not previewed. Saving failures may leave a partial local document.",
            )
            TextButton(
                onClick = {
                    if (rendered(state, presenter, renderGate, render, mounted)) {
                        // Receives saveUri, confirmation and release but not saveTicket, which
                        // here only decides whether the button is enabled.
                        load(
                            state,
                            scope,
                            presenter,
                            renderGate,
                            render,
                            mounted,
                            saveUri,
                            confirmation,
                            release,
                            api,
                            boardId,
                            workspaceId,
                            onSessionExpired,
                        )
                    }
                },
                enabled =
                    state.visible &&
                        !state.loading &&
                        !state.busy &&
                        saveTicket.value == null,
            ) {
                Text("Read files again")
            }
            // Shown for either flag, the same two that disable the reload button.
            if (state.loading || state.busy) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
        }
    }
}
