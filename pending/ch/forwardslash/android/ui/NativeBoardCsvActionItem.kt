/*
 * Renders one lazy-list row for loading the native board CSV. The click handler checks the render
 * gate first and only then calls the load. The caller's MutableState holders (mounted, queued,
 * confirmation, release, exported) are passed straight through, so this item keeps no state of its
 * own.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeBoardCsvEvidence
import ch.forwardslash.android.data.NativeBoardCsvPresentation
import ch.forwardslash.android.data.NativeBoardCsvRenderGate
import ch.forwardslash.android.data.NativeBoardCsvReview
import ch.forwardslash.android.data.NativeBoardTaskSnapshot
import kotlinx.coroutines.CoroutineScope

// Load button plus a progress bar while loading or busy; the load only starts once the render gate reports the board as rendered.
@Composable
internal fun LazyItemScope.NativeBoardCsvActionItem(
    state: NativeBoardCsvState,
    renderGate: NativeBoardCsvRenderGate,
    render: NativeBoardCsvPresentation,
    scope: CoroutineScope,
    api: ForwardslashApi,
    onSessionExpired: () -> Unit,
    workspaceId: String,
    boardId: String,
    mounted: MutableState<Boolean>,
    queued: MutableState<Boolean>,
    confirmation: MutableState<NativeBoardCsvReview?>,
    release: MutableState<Pair<NativeBoardCsvReview, NativeBoardCsvEvidence>?>,
    exported: MutableState<Pair<NativeBoardTaskSnapshot, String>?>,
) {
    // The button is disabled when the item is hidden or busy, but loading alone does not disable
    // it.
    val enabled = state.visible && !state.busy
    // A click while the gate says the board has not rendered does nothing. The trailing Unit makes
    // the lambda's return type () -> Unit, as onClick expects.
    val onClick = {
                if (nativeBoardCsvScreenRendered(renderGate, render, state, mounted)) {
                    nativeBoardCsvScreenLoad(
                        state,
                        scope,
                        queued,
                        confirmation,
                        release,
                        exported,
                        boardId,
                        api,
                        mounted,
                        onSessionExpired,
                        workspaceId,
                    )
                }
                Unit
            }
    TextButton(
                onClick = onClick,
                enabled = enabled,
                content = { Text("Load") },
            )
    // For example, loading true and busy false shows the bar while the Load button stays enabled.
    if (state.loading || state.busy) {
        LinearProgressIndicator(Modifier.fillMaxWidth())
    }
}
