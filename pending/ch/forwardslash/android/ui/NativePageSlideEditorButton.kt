/*
 * Renders the button for a two-step slide edit. Without a lease, a click captures the draft at the
 * rendered revision and stores the staged lease in shared state. With a lease, a click runs that
 * write on the IO dispatcher, then calls onChanged and onClose. The busy, message and staged
 * states are shared with the surrounding editor. Each click first checks with rendered that this
 * draft is still the active one.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativePagePresentation
import ch.forwardslash.android.data.NativePageSlideDraft
import ch.forwardslash.android.data.NativePageWriteLease

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private class NativePageSlideEditorButton(
    private val lease: NativePageWriteLease?,
    private val mounted: MutableState<Boolean>,
    private val latestActive: State<() -> Boolean>,
    private val api: ForwardslashApi,
    private val presentation: NativePagePresentation,
    private val access: Long?,
    private val surface: Long?,
    private val draft: NativePageSlideDraft,
    private val renderRevision: Long,
    private val revision: MutableState<Long>,
    private val busy: MutableState<Boolean>,
    private val latestWritable: State<() -> Boolean>,
    private val message: MutableState<String?>,
    private val staged: MutableState<NativePageWriteLease?>,
    private val scope: CoroutineScope,
    private val onChanged: () -> Unit,
    private val onClose: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // In review mode the button follows the latest writability check. Once a lease exists,
        // only busy disables it, because the held-lease and phase checks below can still refuse
        // the click.
        val enabled = !busy.value &&
            (lease != null || latestWritable.value())
        TextButton(
            enabled = enabled,
            onClick = {
                val active = rendered(
                    draft,
                    renderRevision,
                    api,
                    presentation,
                    access,
                    surface,
                    mounted,
                    latestActive,
                    revision,
                )
                if (active && !busy.value) {
                    if (lease != null) {
                        // This is an identity comparison, so a lease that has been replaced or
                        // released since staging no longer matches and the click does nothing.
                        if (api.nativePageWrites.held(presentation) !== lease) return@TextButton
                        val summary = api.nativePageWrites.summary(presentation)
                        // Only a lease whose summary phase is captured is sent; a null summary
                        // also stops here.
                        if (summary?.phase != "captured") return@TextButton
                        busy.value = true
                        message.value = null
                        // The guard is taken on the click thread before the coroutine starts, and
                        // valid checks it on every later evaluation.
                        val transport = api.captureNativePageWriteGuard(presentation)
                        // The write only counts while this editor still shows the same staged lease.
                        val valid: () -> Boolean = {
                            transport() &&
                                current(api, presentation, access, surface, mounted, latestActive) &&
                                draft.revision == renderRevision &&
                                staged.value === lease
                        }
                        scope.launch {
                            try {
                                withContext(Dispatchers.IO) {
                                    api.nativePageWorkspace.execute(presentation, lease, false, valid)
                                }
                                // valid is checked again after execute returns, so an editor that
                                // was closed, re-rendered or given a new lease during the write
                                // neither reports a change nor closes.
                                if (valid()) {
                                    onChanged()
                                    onClose()
                                }
                            } finally {
                                // busy is reset only while this editor is still current, even when
                                // execute throws, so a stale editor's state is left untouched.
                                if (current(api, presentation, access, surface, mounted, latestActive)) {
                                    busy.value = false
                                }
                            }
                        }
                    } else {
                        if (!latestWritable.value()) return@TextButton
                        // A null capture leaves staged unchanged and shows a hint instead.
                        val command = draft.capture(renderRevision)
                        if (command == null) {
                            message.value = "Change an existing field or layout before reviewing."
                            return@TextButton
                        }
                        // A null result from stageSlide also overwrites any earlier staged lease
                        // before the refresh hint is shown.
                        staged.value = api.nativePageWorkspace.stageSlide(presentation, command)
                        if (staged.value == null) {
                            message.value =
                                "Refresh the current original Page before reviewing this edit."
                        }
                    }
                }
            },
        ) {
            Text(if (lease == null) "Review change" else "Save original request")
        }
    }
}
