/*
 * Draws the "Continue creation" button for a pending review/evidence pair. When tapped, it hands
 * the evidence back to the creation state and starts loading again. confirm runs in a fixed order:
 * the activity guard, state.release, clearing releaseState, then load with the shared holders.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeBoardCreateEvidence
import ch.forwardslash.android.data.NativeBoardCreateReview
import kotlinx.coroutines.CoroutineScope

internal class EvidenceReleaseButton(
    private val token: NativeBoardCreateReview,
    private val state: NativeBoardCreationState,
    private val evidence: NativeBoardCreateEvidence,
    private val scope: CoroutineScope,
    private val api: ForwardslashApi,
    private val onSessionExpired: () -> Unit,
    private val workspaceId: String,
    private val releaseState: MutableState<Pair<NativeBoardCreateReview, NativeBoardCreateEvidence>?>,
    private val mountedState: MutableState<Boolean>,
    private val queuedState: MutableState<Boolean>,
    private val reviewState: MutableState<NativeBoardCreateReview?>
) {
    private fun confirm() {
        // Because of short-circuit evaluation, state.release is only called once activeForRelease
        // passes, so an inactive button never changes state. If release returns false, confirm
        // also returns before releaseState is cleared or loading starts.
        if (activeForRelease(token, state, evidence, releaseState, mountedState).not() || state.release(evidence).not()) return
        // Reached only after release succeeded. A failed release leaves the pair in releaseState
        // untouched.
        releaseState.value = null
        load(
            state,
            scope,
            mountedState,
            queuedState,
            reviewState,
            releaseState,
            api,
            onSessionExpired,
            workspaceId
        )
    }

    @Composable
    operator fun invoke() {
        val active = activeForRelease(token, state, evidence, releaseState, mountedState)
        // evidence is one of the keys, so a different evidence object gets its own handler. The
        // lambda only forwards to confirm, which runs both guards itself.
        val onClick = remember(token, state, evidence, scope, api, onSessionExpired, workspaceId) {
            { confirm() }
        }
        TextButton(onClick, enabled = active) { Text("Continue creation") }
    }
}
