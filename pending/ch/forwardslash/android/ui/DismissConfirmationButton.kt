/*
 * A button that dismisses the namespace-change confirmation and keeps the current namespace. It
 * first passes the same isUploadValid check that SendOriginalButton uses, and it shares the
 * confirmation and chooser states with that button.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.NativeBoardUploadChooser
import ch.forwardslash.android.data.NativeBoardUploadReview

internal class DismissConfirmationButton(
    private val parent: NativeBoardAttachmentsState,
    private val presenter: String,
    private val mounted: () -> Boolean,
    private val state: NativeBoardAttachmentUploadState,
    private val token: NativeBoardUploadReview,
    private val rendered: () -> Boolean,
    private val confirmation: MutableState<NativeBoardUploadReview?>,
    private val chooser: MutableState<NativeBoardUploadChooser?>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton({
            if (isUploadValid(
                    token,
                    parent,
                    state,
                    presenter,
                    mounted,
                    confirmation,
                    rendered,
                    chooser
                )
            ) {
                // Setting confirmation to null is the click's only effect. Nothing else changes,
                // so the namespace stays as it was; when the check fails, the tap is ignored
                // entirely.
                confirmation.value = null
            }
        }) {
            Text("Keep current namespace")
        }
    }
}
