/*
 * Renders the retry button for a pending release. On click it checks that the pending review is
 * current and that the evidence still matches the captured snapshot, then asks state to release.
 * If that succeeds, it clears the pending release and starts load with the shared delegates.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import ch.forwardslash.android.R
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeContactChannelReview
import ch.forwardslash.android.data.NativeContactChannelSnapshot
import ch.forwardslash.android.data.currentNativeContactChannelReview

import kotlinx.coroutines.CoroutineScope

internal class NativeContactChannelsScreenLoadButton(
    private val token: NativeContactChannelReview,
    private val state: NativeContactChannelState,
    private val actual: NativeContactChannelSnapshot,
    private val scope: CoroutineScope,
    private val api: ForwardslashApi,
    private val onSessionExpired: () -> Unit,
    private val workspaceId: String,
    private val contactId: String,
    private val valid: Boolean,
    private val releaseDelegate: MutableState<Pair<NativeContactChannelReview, NativeContactChannelSnapshot>?>,
    private val queuedDelegate: MutableState<Boolean>,
    private val reviewDelegate: MutableState<NativeContactChannelReview?>,
    private val editorRevisionDelegate: MutableState<Long>,
    private val editorKeyDelegate: MutableState<String?>,
) {
    /**
     * The && short-circuits, so state.release runs only after the currency and evidence checks
     * pass. If release returns false, nothing is cleared and no load starts.
     */
    @Composable
    operator fun invoke() =
        TextButton(
            onClick = remember(token, state, actual, scope, api, onSessionExpired, workspaceId, contactId) {{
                // Release only if the pending review is current and the evidence has not changed meanwhile
                if (currentNativeContactChannelReview(token, releaseDelegate.value?.first, state.visible, state.generation, state.accessGeneration) &&
                    state.evidence == actual && state.release(token.command, actual)
                ) {
                    // Clearing the pending pair before load consumes it, so a repeated click
                    // passes null as the current review instead of the same token.
                    releaseDelegate.value = null
                    // Unlike the review button, this path also hands load the queuedDelegate along
                    // with the shared review, release and editor delegates.
                    load(state, scope, queuedDelegate, reviewDelegate, releaseDelegate, editorRevisionDelegate, editorKeyDelegate, contactId, api, onSessionExpired, workspaceId)
                }
            }},
            enabled = valid,
        ) { Text(stringResource(R.string.nativeContactChannelsRetry)) }
}
