/*
 * Renders the video settings panel's action button, which works in one of two modes. With no
 * command, a click captures the draft at the rendered revision and stages it through the
 * workspace, then stores the result in staged or sets a message. With a command, a click checks
 * that the write registry still holds that exact lease in the captured phase and tags the run with
 * a fresh token in operation. It then executes the lease on the IO dispatcher. The staged lease,
 * the operation token and the user message are shared MutableState values, so they persist across
 * clicks and recompositions.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativePagePresentation
import ch.forwardslash.android.data.NativePageSlideSnapshot
import ch.forwardslash.android.data.NativePageVideoDraft
import ch.forwardslash.android.data.NativePageWriteLease

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
private fun NativePageVideoSettingsActionButton(
    busy: Boolean,
    command: NativePageWriteLease?,
    mounted: MutableState<Boolean>,
    draft: NativePageVideoDraft,
    latestActive: State<() -> Boolean>,
    api: ForwardslashApi,
    presentation: NativePagePresentation,
    access: Long?,
    surface: Long?,
    revision: MutableState<Long>,
    renderedRevision: Long,
    latestSource: State<() -> NativePageSlideSnapshot?>,
    renderedSource: NativePageSlideSnapshot?,
    latestWritable: State<() -> Boolean>,
    staged: MutableState<NativePageWriteLease?>,
    message: MutableState<String?>,
    operation: MutableState<String?>,
    scope: CoroutineScope,
    onChanged: () -> Unit,
    onClose: () -> Unit,
) {

    // A click is ignored when the panel no longer matches what was rendered or while busy, even if
    // the button was enabled when it was composed.
    TextButton(
        onClick = {
            if (
                !isRendered(
                    renderedRevision,
                    draft,
                    renderedSource,
                    api,
                    presentation,
                    access,
                    surface,
                    mounted,
                    latestActive,
                    revision,
                    latestSource,
                ) || busy
            ) return@TextButton
            if (command != null) {
                // This is an identity check, so a lease that is equal to the held one but is a
                // different instance is rejected.
                if (api.nativePageWrites.held(presentation) !== command) return@TextButton
                val summary = api.nativePageWrites.summary(presentation)
                // Only a lease in the "captured" phase can be saved, and a missing summary also
                // stops the click here.
                if (summary?.phase != "captured") return@TextButton
                // Each click gets a fresh token, so a later click supersedes this one. Both
                // valid() and the cleanup in finally compare against it.
                val token = UUID.randomUUID().toString()
                operation.value = token
                // The guard is taken before the coroutine launches, so it reflects the state at
                // click time.
                val guard = api.captureNativePageWriteGuard(presentation)
                // The write stays valid only while this panel, its revision, the staged lease and this operation are unchanged.
                val valid = {
                    guard() &&
                        isCurrentPanel(
                            draft,
                            api,
                            presentation,
                            access,
                            surface,
                            mounted,
                            latestActive,
                        ) && draft.revision == renderedRevision &&
                        staged.value === command && operation.value == token
                }
                scope.launch {
                    try {
                        // The write runs off the main thread, and execute receives valid along
                        // with the lease.
                        withContext(Dispatchers.IO) {
                            api.nativePageWorkspace.execute(presentation, command, false, valid)
                        }
                        // This is checked again after the write returns, so a panel that was
                        // closed or superseded in the meantime gets neither onChanged nor onClose.
                        if (valid()) {
                            onChanged()
                            onClose()
                        }
                    } finally {
                        // This runs even if execute throws. The token is cleared only while this
                        // panel is current and still owns it, so a newer click's token is never
                        // wiped.
                        if (isCurrentPanel(
                                draft,
                                api,
                                presentation,
                                access,
                                surface,
                                mounted,
                                latestActive,
                            ) && operation.value == token
                        ) {
                            operation.value = null
                        }
                    }
                }
                // Save mode ends here, and the staging path below runs only when there is no
                // command.
                return@TextButton
            }
            if (!isEditable(draft, latestWritable, latestSource, staged)) return@TextButton
            val capturedCommand = draft.capture(renderedRevision)
            if (capturedCommand == null) {
                // capture returned null, so nothing is staged and staged keeps its previous value.
                message.value = "Change a supported flag before reviewing."
                return@TextButton
            }
            val stagedCommand =
                api.nativePageWorkspace.stageVideo(
                    presentation,
                    capturedCommand,
                )
            staged.value = stagedCommand
            if (stagedCommand == null) {
                // staged was just set to null, and this message tells the user why nothing was
                // staged.
                message.value = "Read the original Page before reviewing this request."
            }
        },
        enabled = !busy && (command != null || isEditable(draft, latestWritable, latestSource, staged)),
    ) {
        // The label uses the same null check on command that picks the click path.
        Text(if (command == null) "Review settings" else "Save original request")
    }
}
