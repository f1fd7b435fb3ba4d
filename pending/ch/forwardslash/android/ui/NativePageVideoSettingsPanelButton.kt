/*
 * Renders the Done button of the video settings panel. It closes the panel only when
 * nativePageVideoSettingsPanelRendered confirms the rendered revision, draft and source still
 * match the live state, and no write is busy. Before closing, any held write lease is handed to
 * api.nativePageWrites.neverSent.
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

@Composable
internal fun NativePageVideoSettingsPanelButton(
    onClose: () -> Unit,
    draft: NativePageVideoDraft,
    api: ForwardslashApi,
    presentation: NativePagePresentation,
    access: Long?,
    surface: Long?,
    renderedRevision: Long,
    renderedSource: NativePageSlideSnapshot,
    revisionState: MutableState<Long>,
    latestActiveState: State<() -> Boolean>,
    latestSourceState: State<() -> NativePageSlideSnapshot>,
    mountedState: MutableState<Boolean>,
    busy: Boolean,
    command: NativePageWriteLease?
) {
    // The button is disabled while busy, and the click handler checks busy again in case the click
    // arrives before recomposition.
    TextButton(
        {
            // Only close while the rendered state is still current and no write is running
            if (nativePageVideoSettingsPanelRendered(
                    renderedRevision,
                    draft,
                    renderedSource,
                    api,
                    presentation,
                    access,
                    surface,
                    mountedState,
                    latestActiveState,
                    revisionState,
                    latestSourceState
                ) && !busy
            ) {
                // A null command skips this; otherwise the lease is released before onClose runs.
                command?.let(api.nativePageWrites::neverSent)
                onClose()
            }
        }, enabled = !busy
    ) { Text("Done") }
}
