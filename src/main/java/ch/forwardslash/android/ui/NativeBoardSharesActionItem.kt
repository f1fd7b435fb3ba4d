/*
 * Renders a Review button for one board share. Tapping it fills the caller-owned release state
 * with a review and the evidence the review was built from. It does this only after checking again
 * the state that also decides whether the button is enabled.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import ch.forwardslash.android.data.NativeBoardShareEvidence
import ch.forwardslash.android.data.NativeBoardSharePresentation
import ch.forwardslash.android.data.NativeBoardShareRenderGate
import ch.forwardslash.android.data.NativeBoardShareReview

@Composable
internal fun LazyItemScope.NativeBoardSharesActionItem(
    state: NativeBoardSharesState,
    renderGate: NativeBoardShareRenderGate,
    render: NativeBoardSharePresentation,
    actual: NativeBoardShareEvidence,
    mounted: MutableState<Boolean>,
    release: MutableState<Pair<NativeBoardShareReview, NativeBoardShareEvidence>?>,
) {
    // Every flag must agree before the button is enabled; for example, a visible, authorized,
    // fresh state that is still loading stays disabled.
    val enabled = state.visible && state.authorized && state.fresh && !state.loading && !state.busy
    // The lambda is keyed on all four inputs, so it is rebuilt whenever any of them changes and
    // never holds an outdated state or evidence.
    val review = remember(renderGate, render, state, actual) {
        {
            // A review is only released while the rendered evidence still matches the current, idle state.
            if (rendered(renderGate, render, state, mounted)) {
                if (state.evidence == actual) {
                    // Freshness and idleness are checked again at click time, together with the
                    // command match, so a release also needs the state's original command to equal
                    // the evidence command.
                    if (state.original == actual.command &&
                        state.fresh && !state.loading && !state.busy
                    ) {
                        // Only this handler writes release. The pair keeps the evidence next to
                        // the review built from it, with generation and access taken from state.
                        release.value = NativeBoardShareReview(
                            command = actual.command,
                            generation = state.generation,
                            access = state.access,
                        ) to actual
                    }
                }
            }
        }
    }
    TextButton(
        onClick = review,
        modifier = Modifier,
        enabled = enabled,
    ) {
        Text("Review")
    }
}
