/*
 * Renders a button that releases local tracking for a reviewed comment. It is disabled unless
 * valid, and on click it rechecks the screen, mount flag and conversation state before calling
 * state.release.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.NativeBoardCommentEvidence
import ch.forwardslash.android.data.NativeBoardCommentReview
import ch.forwardslash.android.data.currentNativeBoardCommentReview

@Composable
internal fun ReviewButton(
    state: NativeBoardConversationState,
    valid: Boolean,
    token: NativeBoardCommentReview,
    evidence: NativeBoardCommentEvidence,
    mounted: MutableState<Boolean>,
    release: MutableState<Pair<NativeBoardCommentReview, NativeBoardCommentEvidence>?>,
    rendered: () -> Boolean,
    load: () -> Unit,
) {
    TextButton(
        onClick = {
            // Release only while the screen still renders this token and the review is current.
            if (rendered() && valid) {
                // The && short-circuits, so state.release(evidence) runs only after the token
                // passes the currentness check against the pending release's review, the mount
                // flag and the state's visibility, generation and access as they are at click
                // time.
                if (
                    currentNativeBoardCommentReview(
                        token,
                        release.value?.first,
                        mounted.value,
                        state.visible,
                        state.generation,
                        state.access,
                    ) &&
                    state.release(evidence)
                ) {
                    // The pending release pair is cleared only on success. If any check fails, the
                    // pair and the notice stay unchanged.
                    release.value = null
                    state.notice = "Local tracking released; a separate original-source read is still required."
                    // The reload runs only on the success path, after the pending release is
                    // cleared and the notice is set.
                    load()
                }
            }
        },
        enabled = valid,
    ) { Text("Release local tracking") }
}
