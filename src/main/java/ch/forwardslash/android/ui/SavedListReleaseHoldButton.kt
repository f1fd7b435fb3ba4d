/*
 * Renders a button that releases a locally held outgoing saved-list change.
 * canReleaseSavedListOutgoing decides whether the button is enabled, and onClick runs the same
 * check again before acting, so any state that changed between composition and the tap is checked
 * anew. A successful release clears the pending change and draft, drops freshness on both this
 * screen and the list state, closes the release dialog, posts a notice and bumps the reload
 * counter.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.SavedListOutgoingEvidence
import ch.forwardslash.android.data.SavedListOutgoingReview
import ch.forwardslash.android.data.canReleaseSavedListOutgoing

/**
 * Every field except idle is a shared state holder, so writes made here are seen by every other
 * reader of these holders.
 */
internal class SavedListReleaseHoldButton(
    private val state: SavedListOutgoingState,
    private val reviewedHold: MutableState<SavedListOutgoingReview?>,
    private val evidence: MutableState<SavedListOutgoingEvidence?>,
    private val fresh: MutableState<Boolean>,
    private val actorId: MutableState<String?>,
    private val idle: Boolean,
    private val visible: MutableState<Boolean>,
    private val generation: MutableState<Long>,
    private val listState: SavedViewDefinitionState,
    private val releaseOpen: MutableState<Boolean>,
    private val notice: MutableState<String?>,
    private val reload: MutableState<Int>
) {
    @Composable fun Content() {
        TextButton(
                                    onClick = {
                                        if (canReleaseSavedListOutgoing(
                                                state.pending,
                                                reviewedHold.value,
                                                evidence.value,
                                                fresh.value,
                                                actorId.value,
                                                !idle,
                                                visible.value,
                                                generation.value
                                            )
                                        ) {
                                            // Clearing pending and draft together removes the held
                                            // change, so a second tap fails the release check.
                                            state.pending = null; state.draft = null
                                            fresh.value = false
                                            // Both freshness flags are cleared because the release
                                            // check reads fresh, which keeps it from passing again
                                            // before new data arrives.
                                            listState.fresh = false
                                            reviewedHold.value = null
                                            releaseOpen.value = false
                                            notice.value =
                                                "Local hold released. The original result remains unconfirmed."
                                            // Incrementing gives a new value on every release, so
                                            // anything keyed on reload sees each one.
                                            reload.value++
                                        }
                                    },
                                    enabled = canReleaseSavedListOutgoing(
                                        state.pending,
                                        reviewedHold.value,
                                        evidence.value,
                                        fresh.value,
                                        actorId.value,
                                        !idle,
                                        visible.value,
                                        generation.value
                                    )
                                ) { Text("Release local hold") }
    }
}
