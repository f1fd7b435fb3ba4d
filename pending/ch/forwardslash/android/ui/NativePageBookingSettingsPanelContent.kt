/*
 * Renders one button that either stages the booking draft for review or, once a staged write lease
 * exists, executes that lease. A click first checks that the rendered revision and source still
 * match the draft's target, then branches on whether a command is present. Execution runs on the
 * IO dispatcher behind a guard that combines the captured write guard with currency checks, while
 * busy blocks repeat submissions. Staging turns the draft into a frame and stores the resulting
 * lease in staged, or sets a message when no frame or lease comes back.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativePageBookingDraft
import ch.forwardslash.android.data.NativePagePresentation
import ch.forwardslash.android.data.NativePageSlideSnapshot
import ch.forwardslash.android.data.NativePageWriteLease
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun NativePageBookingSettingsPanelContent(
    draft: NativePageBookingDraft,
    command: NativePageWriteLease?,
    api: ForwardslashApi,
    presentation: NativePagePresentation,
    access: Long?,
    surface: Long?,
    mounted: MutableState<Boolean>,
    latestActive: State<() -> Boolean>,
    renderedRevision: Long,
    latestSource: State<() -> NativePageSlideSnapshot>,
    renderedSource: NativePageSlideSnapshot,
    busy: MutableState<Boolean>,
    staged: MutableState<NativePageWriteLease?>,
    revision: MutableState<Long>,
    latestWritable: State<() -> Boolean>,
    message: MutableState<String?>,
    scope: CoroutineScope,
    onChanged: () -> Unit,
    onClose: () -> Unit,
) {
    // Enabled when not busy and either a command exists to save or the draft is still editable;
    // the click handler rechecks busy itself because this value only updates on recomposition.
    val canSubmit = !busy.value && (command != null || isEditable(draft, latestWritable, latestSource, staged))
    // Keyed on every captured input, so the click lambda is rebuilt whenever any of them changes
    // and never closes over an outdated draft, command or state holder.
    val submit = remember(
        command,
        draft,
        api,
        presentation,
        access,
        surface,
        mounted,
        latestActive,
        revision,
        renderedRevision,
        latestSource,
        renderedSource,
        busy,
        staged,
        latestWritable,
        message,
        scope,
        onChanged,
        onClose,
    ) {
        {
            // The click does nothing unless isRendered confirms that the on-screen revision and
            // source still describe the draft's target.
            val targetProven = isRendered(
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
            )
            if (targetProven && !busy.value) {
                if (command != null) {
                    // Executes only when the workspace still holds this exact lease (identity
                    // comparison) and its summary phase is "captured"; in any other case the click
                    // is ignored.
                    if (
                        api.nativePageWrites.held(presentation) === command &&
                        api.nativePageWrites.summary(presentation)?.phase == "captured"
                    ) {
                        // Set synchronously before the launch, so a second click arriving before
                        // the coroutine runs fails the busy check and returns.
                        busy.value = true
                        // The write guard is captured now, before the coroutine starts.
                        val writeGuard = api.captureNativePageWriteGuard(presentation)
                        // Passed to execute and checked again after it returns; it fails if the
                        // guard lapses, the panel stops being current, the draft revision moves,
                        // or staged is replaced by another lease.
                        val guardedValid: () -> Boolean = {
                            writeGuard() &&
                                isCurrent(draft, api, presentation, access, surface, mounted, latestActive) &&
                                draft.revision == renderedRevision &&
                                staged.value === command
                        }
                        scope.launch {
                            try {
                                withContext(Dispatchers.IO) {
                                    api.nativePageWorkspace.execute(presentation, command, false, guardedValid)
                                }
                                // Changes are reported and the panel closed only if everything is
                                // still valid after the write.
                                if (guardedValid()) {
                                    onChanged()
                                    onClose()
                                }
                            } finally {
                                // Runs even when execute throws, but clears busy only while the
                                // panel is still current.
                                if (isCurrent(draft, api, presentation, access, surface, mounted, latestActive)) {
                                    busy.value = false
                                }
                            }
                        }
                    }
                } else if (isEditable(draft, latestWritable, latestSource, staged)) {
                    // A null capture, meaning no supported setting changed, yields the second
                    // message; a null stageBooking result yields the first.
                    draft.capture(renderedRevision)?.let { frame ->
                        staged.value = api.nativePageWorkspace.stageBooking(presentation, frame)
                        if (staged.value == null) {
                            message.value = "Read the original Page before reviewing this request."
                        }
                    } ?: run { message.value = "Change a supported setting before reviewing." }
                }
            }
        }
    }
    TextButton(onClick = submit, enabled = canSubmit) {
        // The label follows the same branch as the click: without a command it stages, with one it
        // saves.
        Text(if (command == null) "Review settings" else "Save original request")
    }
}
