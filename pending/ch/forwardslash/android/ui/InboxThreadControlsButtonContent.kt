/*
 * Renders a Remove text button for one thread link. A click hands every shared state object, the
 * scope, the API and both callbacks to execute, along with a payload built by inboxLinkPayload
 * from link and true. This class only decides when the button is enabled and what it passes on.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.InboxThreadLink
import ch.forwardslash.android.data.InboxThreadSummary
import ch.forwardslash.android.data.inboxLinkPayload
import kotlinx.coroutines.CoroutineScope

/** Button that runs the link payload command for [link]; disabled while busy or while a payload is pending. */
internal class InboxThreadControlsButtonContent(
    private val busy: MutableState<Boolean>,
    private val canWrite: Boolean,
    private val pendingPayload: MutableState<String?>,
    private val summary: InboxThreadSummary,
    private val pendingKey: MutableState<String?>,
    private val adding: MutableState<Boolean>,
    private val removing: MutableState<InboxThreadLink?>,
    private val error: MutableState<String?>,
    private val notice: MutableState<String?>,
    private val scope: CoroutineScope,
    private val api: ForwardslashApi,
    private val onSessionExpired: () -> Unit,
    private val onSummaryChanged: (InboxThreadSummary) -> Unit,
    private val link: InboxThreadLink
) {
    /**
     * The operator lets callers place the instance inside a composable as content().
     */
    @Composable
    operator fun invoke() {
        // Reading .value on these MutableStates makes recomposition redo this check whenever
        // either changes; for example, busy false and pendingPayload "x" still gives false.
        val enabled = !busy.value && pendingPayload.value == null
        // The payload is built inside onClick, so it is made only when the button is tapped.
        // canWrite is passed along unchecked here.
        TextButton(
            enabled = enabled,
            onClick = {
                execute(
                    canWrite = canWrite,
                    summary = summary,
                    scope = scope,
                    busy = busy,
                    pendingPayload = pendingPayload,
                    pendingKey = pendingKey,
                    adding = adding,
                    removing = removing,
                    error = error,
                    notice = notice,
                    onSessionExpired = onSessionExpired,
                    onSummaryChanged = onSummaryChanged,
                    api = api,
                    payload = inboxLinkPayload(link, true)
                )
            }
        ) { Text("Remove") }
    }
}
