/*
 * A composable button that re-checks an upload review against the current attachment state when
 * clicked, and starts sending the upload only if that check passes. The constructor captures
 * everything the click needs: the shared confirmation, chooser and release states, and the mounted
 * and rendered liveness callbacks. It also takes the coroutine scope and the suspend callbacks for
 * authorizing and for taking a snapshot. Because the class is itself a composable lambda, an
 * instance can be passed wherever button content is expected.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeBoardAttachmentAuthority
import ch.forwardslash.android.data.NativeBoardAttachmentsSnapshot
import ch.forwardslash.android.data.NativeBoardUploadChooser
import ch.forwardslash.android.data.NativeBoardUploadEvidence
import ch.forwardslash.android.data.NativeBoardUploadReview

import kotlinx.coroutines.CoroutineScope

import kotlin.Pair

internal class SendOriginalButton(
    private val parent: NativeBoardAttachmentsState,
    private val presenter: String,
    private val mounted: () -> Boolean,
    private val state: NativeBoardAttachmentUploadState,
    private val token: NativeBoardUploadReview,
    private val rendered: () -> Boolean,
    private val scope: CoroutineScope,
    private val authorize: suspend (Long, Long, String) -> NativeBoardAttachmentAuthority,
    private val snapshot: suspend (String, Int, String, Long, Long) -> NativeBoardAttachmentsSnapshot,
    private val api: ForwardslashApi,
    private val onSessionExpired: () -> Unit,
    private val action: String,
    private val confirmation: MutableState<NativeBoardUploadReview?>,
    private val chooser: MutableState<NativeBoardUploadChooser?>,
    private val release: MutableState<Pair<NativeBoardUploadReview, NativeBoardUploadEvidence>?>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton({
            // The check runs inside the click handler, not during composition. A review that has
            // gone stale between drawing and tapping therefore does nothing.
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
                // Only token.command is forwarded, not the whole review. The action string is
                // passed both here and to the label, so the text and the send always match.
                sendUpload(
                    parent,
                    state,
                    scope,
                    rendered,
                    chooser,
                    confirmation,
                    release,
                    mounted,
                    presenter,
                    authorize,
                    snapshot,
                    api,
                    onSessionExpired,
                    token.command,
                    action
                )
            }
        }) { Text("Send original $action") }
    }
}
