/*
 * Renders a lazy-list text button that reloads the current board and the affected task. On click
 * it hands its captured state, scope, API, callback, IDs and five MutableState holders to
 * nativeTaskBoardItemsScreenLoad. The button itself never reads or writes those holders. It only
 * reads the visible, busy and loading flags of state.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeBoardTaskReview
import ch.forwardslash.android.data.NativeBoardTaskSnapshot

import kotlinx.coroutines.CoroutineScope

internal class NativeTaskBoardItemsButtonItem(
    private val state: NativeTaskBoardItemState,
    private val scope: CoroutineScope,
    private val api: ForwardslashApi,
    private val onSessionExpired: () -> Unit,
    private val workspaceId: String,
    private val boardId: String,
    private val queued: MutableState<Boolean>,
    private val review: MutableState<NativeBoardTaskReview?>,
    private val release: MutableState<Pair<NativeBoardTaskReview, NativeBoardTaskSnapshot>?>,
    private val editorRevision: MutableState<Long>,
    private val editorKey: MutableState<String?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        TextButton(
        {
            // The whole load runs inside this call. The button adds nothing before or after it.
            load(
                state, scope, queued,
                review, release, editorRevision, editorKey,
                boardId, api, onSessionExpired, workspaceId
            )
        },
        enabled = state.visible && !state.busy) {
            // The label follows state.loading, while enablement follows busy and visible. So a
            // busy, non-loading state shows the refresh label on a disabled button.
            Text(
                if (state.loading) "Reading actual source…"
                else "Refresh current board and original affected task"
            )
        }
    }
}
