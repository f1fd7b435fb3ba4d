/*
 * Renders the button that starts reading the board index and the creation review. Whether it is
 * enabled is computed at composition from nativeBoardCreationScreenRendered and state.busy. The
 * click handler repeats the rendered check and then hands the shared mounted, queued, review and
 * release cells to nativeBoardCreationScreenLoad, which can update them.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeBoardCreateEvidence
import ch.forwardslash.android.data.NativeBoardCreatePresentation
import ch.forwardslash.android.data.NativeBoardCreateRenderGate
import ch.forwardslash.android.data.NativeBoardCreateReview

import kotlinx.coroutines.CoroutineScope

internal class NativeBoardCreationSubmitItem(
    private val state: NativeBoardCreationState,
    private val renderGate: NativeBoardCreateRenderGate,
    private val render: NativeBoardCreatePresentation,
    private val scope: CoroutineScope,
    private val api: ForwardslashApi,
    private val onSessionExpired: () -> Unit,
    private val workspaceId: String,
    private val mounted: MutableState<Boolean>,
    private val queued: MutableState<Boolean>,
    private val review: MutableState<NativeBoardCreateReview>,
    private val release: MutableState<Pair<NativeBoardCreateReview, NativeBoardCreateEvidence>>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The button is enabled only while the screen check passes and state.busy is false. A busy
        // state disables it even when the screen is rendered.
        val enabled = nativeBoardCreationScreenRendered(renderGate, render, state, mounted) && !state.busy

        TextButton(
            onClick = {
                if (nativeBoardCreationScreenRendered(renderGate, render, state, mounted)) {
                    nativeBoardCreationScreenLoad(
                        state,
                        scope,
                        mounted,
                        queued,
                        review,
                        release,
                        api,
                        onSessionExpired,
                        workspaceId,
                    )
                }
            },
            enabled = enabled,
        ) {
            // The label reads state.loading, which is separate from the busy flag that controls
            // enabled.
            NativeBoardCreationButtonLabel(state).apply { Content() }
        }
    }
}
