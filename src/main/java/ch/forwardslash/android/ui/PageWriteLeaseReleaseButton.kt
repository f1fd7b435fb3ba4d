/*
 * Renders a button that releases the page write lease held by this workspace, then clears the
 * shared releasing and reviewed states so neither points at it any more.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativePageWorkspaceRead
import ch.forwardslash.android.data.NativePageWriteRender

@Suppress("FunctionName")
internal class PageWriteLeaseReleaseButton(
    private val releasing: MutableState<NativePageWorkspaceRead?>,
    private val actual: NativePageWorkspaceRead,
    private val releaseInstance: MutableState<String?>,
    private val instance: String,
    private val api: ForwardslashApi,
    private val rendered: NativePageWriteRender,
    private val reviewed: MutableState<NativePageWorkspaceRead?>,
) {
    @Composable
    operator fun invoke() {
        // The && chain short-circuits, so release is sent only after isLeaseActive passes and
        // current accepts the rendered write; requireNotNull then throws if the workspace has no
        // evidence.
        TextButton(onClick = {
            if (isLeaseActive(
                    actual,
                    instance,
                    releasing,
                    releaseInstance
                ) && api.nativePageWrites.current(rendered) && api.nativePageWrites.release(
                    actual.ticket,
                    requireNotNull(actual.evidence)
                )
            ) {
                // Both states are cleared only when release returns true, so a refused release
                // leaves the UI unchanged.
                releasing.value = null
                reviewed.value = null
            }
        }) {
            Text("Release lease")
        }
    }
}
