/*
 * Renders a text button that, when tapped, passes every injected dependency and shared state
 * holder to send. The button reads operation only to decide whether it is enabled, so whatever
 * sets operation elsewhere decides when another send can begin.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.LifecycleOwner
import ch.forwardslash.android.R
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativePagePresentation
import ch.forwardslash.android.data.NativePageWriteLease
import ch.forwardslash.android.data.PageDocumentCandidate
import kotlinx.coroutines.CoroutineScope

/**
 * The MutableState fields belong to the caller and are shared with other panel pieces. This class
 * reads only operation itself and passes the rest through unchanged.
 */
class PageDocumentsPanelSendButton(
    private val api: ForwardslashApi,
    private val presentation: NativePagePresentation,
    private val lifecycleOwner: LifecycleOwner,
    private val onBusyChanged: (Boolean) -> Unit,
    private val scope: CoroutineScope,
    private val pageId: String,
    private val onCompleted: (String) -> Unit,
    private val lease: NativePageWriteLease,
    private val mounted: MutableState<Boolean>,
    private val operation: MutableState<String?>,
    private val confirmation: MutableState<NativePageWriteLease?>,
    private val error: MutableState<String>,
    private val notice: MutableState<String>,
    private val validated: MutableState<String?>,
    private val exported: MutableState<PageDocumentCandidate?>,
    private val editRevision: MutableState<Long>,
) {
    @Composable
    operator fun invoke() {
        // The button is enabled only while operation is null. Once operation holds any non-null
        // label, the button stays disabled until that value is cleared back to null.
        TextButton(
            onClick = {
                send(api, presentation, scope, lifecycleOwner, mounted, operation, confirmation, onBusyChanged, error, notice, onCompleted, validated, exported, editRevision, pageId, lease)
            },
            enabled = operation.value == null,
        ) {
            // The label comes from the page_document_send string resource, so it follows the
            // device locale.
            Text(stringResource(R.string.page_document_send))
        }
    }
}
