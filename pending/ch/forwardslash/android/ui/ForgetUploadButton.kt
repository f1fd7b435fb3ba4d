/*
 * A button that forgets a recorded upload outcome. A click proceeds only when isReleaseValid
 * passes and state.release(evidence) returns true. It then asks the api to forget the review's
 * command and clears the shared release state.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeBoardUploadChooser
import ch.forwardslash.android.data.NativeBoardUploadEvidence
import ch.forwardslash.android.data.NativeBoardUploadReview

import kotlin.Pair

internal class ForgetUploadButton(
    private val rendered: () -> Boolean,
    private val parent: NativeBoardAttachmentsState,
    private val state: NativeBoardAttachmentUploadState,
    private val token: NativeBoardUploadReview,
    private val evidence: NativeBoardUploadEvidence,
    private val api: ForwardslashApi,
    private val chooser: MutableState<NativeBoardUploadChooser?>,
    private val release: MutableState<Pair<NativeBoardUploadReview, NativeBoardUploadEvidence>?>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton({
            // The && short-circuits, so state.release runs only after isReleaseValid succeeds. If
            // release returns false, both the api call and the clearing of release are skipped.
            if (isReleaseValid(
                    rendered,
                    state,
                    token,
                    evidence,
                    parent,
                    chooser
                ) && state.release(evidence)
            ) {
                api.forgetNativeBoardUpload(token.command)
                // Release is cleared after the api call. If forgetNativeBoardUpload throws,
                // release keeps its value.
                release.value = null
            }
        }) {
            Text("Forget upload outcome")
        }
    }
}
