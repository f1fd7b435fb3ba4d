/*
 * Packages lease recovery as a zero-argument function value that a UI can invoke directly. The
 * plain values it captures (busy, rendered, summary) are fixed when the action is built, while the
 * MutableState holders are shared with the caller.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativePagePresentation
import ch.forwardslash.android.data.NativePageWorkspaceRead
import ch.forwardslash.android.data.NativePageWriteRender
import ch.forwardslash.android.data.NativePageWriteSummary
import kotlinx.coroutines.CoroutineScope

/** No-argument action that runs the lease recovery with the state captured by the write lease panel. */
internal class PageWriteLeaseRecoverAction(
    private val api: ForwardslashApi,
    private val presentation: NativePagePresentation,
    private val busy: Boolean,
    private val rendered: NativePageWriteRender?,
    private val summary: NativePageWriteSummary?,
    private val scope: CoroutineScope,
    private val operation: MutableState<String?>,
    private val error: MutableState<String?>,
    private val reviewed: MutableState<NativePageWorkspaceRead?>,
    private val releasing: MutableState<NativePageWorkspaceRead?>,
    private val onCompleted: (String) -> Unit
) : () -> Unit {
    /**
     * Each call reuses the same captured snapshot, so an instance built before busy or rendered
     * changed passes the old values.
     */
    override fun invoke() {
        // Arguments are passed by position; swapping two same-typed MutableState fields, such as
        // operation and error, would still compile.
        recover(
            api, presentation, busy, rendered,
            summary, scope, operation, error,
            reviewed, releasing, onCompleted
        )
    }
}
