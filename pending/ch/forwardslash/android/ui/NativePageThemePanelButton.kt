/*
 * Drives a two-step theme action from one button. The first press captures the draft at the
 * rendered revision and stages it as a write lease. The second press takes the lease seen at
 * render time and executes it on the IO dispatcher, then calls onChanged and onClose. Every step
 * first checks that the render-time values still match the live states (revision, staged, source,
 * mounted, active), so a press from an outdated composition does nothing. The operation state
 * holds the id of the running write, which lets a newer press take over from an older one.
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
import ch.forwardslash.android.data.NativePageThemeDraft
import ch.forwardslash.android.data.NativePageWriteLease

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun  NativePageThemePanelButton(
    busy: Boolean,
    mounted: MutableState<Boolean>,
    draft: NativePageThemeDraft,
    latestActive: State<() -> Boolean>,
    api: ForwardslashApi,
    presentation: NativePagePresentation,
    access: Long?,
    surface: Long?,
    revision: MutableState<Long>,
    renderedRevision: Long,
    staged: MutableState<NativePageWriteLease?>,
    renderedCommand: NativePageWriteLease?,
    latestSource: State<() -> NativePageSlideSnapshot>,
    renderedSource: NativePageSlideSnapshot,
    latestWritable: State<() -> Boolean>,
    message: MutableState<String>,
    operation: MutableState<String?>,
    scope: CoroutineScope,
    onChanged: () -> Unit,
    onClose: () -> Unit,
) {
    // Enabled while not busy, either to apply an already staged lease or to stage a new one when
    // the draft is editable.
    TextButton(
        enabled = !busy && (staged.value != null || isEditable(
            draft,
            api,
            presentation,
            latestWritable,
            latestSource,
            staged,
        )),
        onClick = onClick@{
            // Ignores presses from an outdated composition, for example when revision or staged
            // changed since this button was drawn.
            if (!isRendered(
                    renderedKey = renderedRevision,
                    draft = draft,
                    command = renderedCommand,
                    source = renderedSource,
                    api = api,
                    presentation = presentation,
                    collection = access,
                    surface = surface,
                    mounted = mounted,
                    active = latestActive,
                    current = revision,
                    staged = staged,
                    latestSource = latestSource,
                ) || busy
            ) return@onClick
            // A staged write is applied; otherwise the first press stages the theme for review.
            if (renderedCommand != null) {
                // Applies only if the workspace still holds this exact lease (identity check), its
                // phase is "captured" and the page is still writable.
                if (api.nativePageWrites.held(presentation) !== renderedCommand ||
                    api.nativePageWrites.summary(presentation)?.phase != "captured" ||
                    !latestWritable.value.invoke()
                ) return@onClick
                // A fresh id per press: a later press overwrites operation, which makes this run's
                // usable() false.
                val writerId = UUID.randomUUID().toString()
                operation.value = writerId
                val writable = api.captureNativePageWriteGuard(presentation)
                // Evaluated lazily, both inside execute and after it returns, so the check
                // reflects live state at each point.
                val usable = {
                    writable() && isCurrent(
                        draft,
                        api,
                        presentation,
                        access,
                        surface,
                        mounted,
                        latestActive,
                    ) &&
                        draft.revision == renderedRevision &&
                        staged.value === renderedCommand &&
                        operation.value == writerId
                }
                scope.launch {
                    try {
                        // The write runs off the main thread, and the follow-up callbacks run back
                        // on the scope's context.
                        withContext(Dispatchers.IO) {
                            api.nativePageWorkspace.execute(
                                presentation,
                                renderedCommand,
                                false,
                                usable,
                            )
                        }
                        if (usable()) {
                            onChanged()
                            onClose()
                        }
                    } finally {
                        // Clears operation only if no newer run has claimed it, including when
                        // execute throws.
                        if (operation.value == writerId) operation.value = null
                    }
                }
            } else {
                if (!isEditable(
                        draft,
                        api,
                        presentation,
                        latestWritable,
                        latestSource,
                        staged,
                    )
                ) return@onClick
                // capture may give null. Staging then also leaves staged null and shows the
                // refresh message.
                val command = draft.capture(renderedRevision)
                staged.value = command?.let { api.nativePageWorkspace.stageTheme(presentation, it) }
                if (staged.value == null) message.value =
                    "The original source or private choice changed. Refresh and review it before applying."
            }
        },
    ) { Text(if (staged.value == null) "Review theme" else "Apply original request") }
}
