/*
 * Shows the confirm button for a pending share review. On click it checks again that the screen is
 * rendered, that the input is valid and that the review still matches the live confirmation and
 * state, and only then calls write. The mounted, confirmation, release and email holders are
 * passed through as holders. The review's recovering flag chooses both the write mode and the
 * button label.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeBoardShareEvidence
import ch.forwardslash.android.data.NativeBoardSharePresentation
import ch.forwardslash.android.data.NativeBoardShareRenderGate
import ch.forwardslash.android.data.NativeBoardShareReview
import ch.forwardslash.android.data.currentNativeBoardShareReview
import kotlinx.coroutines.CoroutineScope

// Confirms the reviewed sharing change; the write only runs if the review is still current.
@Composable
internal fun ConfirmShareButton(
    gate: NativeBoardShareRenderGate,
    presentation: NativeBoardSharePresentation,
    state: NativeBoardSharesState,
    valid: Boolean,
    review: NativeBoardShareReview,
    scope: CoroutineScope,
    api: ForwardslashApi,
    onSessionExpired: () -> Unit,
    workspaceId: String,
    mounted: MutableState<Boolean>,
    confirmation: MutableState<NativeBoardShareReview>,
    release: MutableState<Pair<NativeBoardShareReview, NativeBoardShareEvidence>>,
    email: MutableState<String>,
) {
    // The four MutableState holders are not keys because the lambda reads their values only when
    // clicked, so a rebuild is not needed when they change.
    val onClick =
        remember(
            gate,
            presentation,
            state,
            valid,
            review,
            scope,
            api,
            onSessionExpired,
            workspaceId
        ) {
            {
                // All checks run at click time, using the live confirmation, the mounted flag and
                // the state's visible, generation and access values. If any check fails, the click
                // does nothing and shows no message.
                if (
                    rendered(gate, presentation, state, mounted) &&
                    valid &&
                    currentNativeBoardShareReview(
                        review,
                        confirmation.value,
                        mounted.value,
                        state.visible,
                        state.generation,
                        state.access,
                    )
                ) {
                    // The command and recovering flag come from the same review that passed the
                    // check.
                    write(
                        state,
                        scope,
                        gate,
                        presentation,
                        mounted,
                        confirmation,
                        release,
                        onSessionExpired,
                        api,
                        workspaceId,
                        email,
                        review.command,
                        review.recovering,
                    )
                }
            }
        }
    // Enabled follows valid alone; the rendered and review checks happen only inside the click.
    TextButton(onClick = onClick, enabled = valid) {
        Text(
            if (review.recovering) "Recover unchanged"
            else "Confirm sharing change"
        )
    }
}
