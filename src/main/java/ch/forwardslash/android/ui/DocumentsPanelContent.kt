/*
 * Hosts the page documents panel for the version id held in shared selection state, with the
 * current detail as master page. Reusable content is writable only while data is fresh, nothing is
 * loading and the presentation has a write actor. Opening a target selects it, closes the editing,
 * settings and rename states and bumps a reload counter.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativePageDetail
import ch.forwardslash.android.data.NativePagePresentation

internal class DocumentsPanelContent(
    private val presentation: NativePagePresentation,
    private val api: ForwardslashApi,
    private val current: NativePageDetail?,
    private val enabled: Boolean,
    private val busy: MutableState<Boolean>,
    private val selected: MutableState<String?>,
    private val editing: MutableState<String?>,
    private val settingsOpen: MutableState<Boolean>,
    private val renameOpen: MutableState<Boolean>,
    private val fresh: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val reload: MutableState<Int>,
) {
    @Composable
    fun Content() {
        // Keying on the presentation id discards remembered lambdas and other state inside this
        // block whenever the presentation changes.
        key(presentation.id) {
            val activeVersionId = selected.value
            // For example, fresh data with no load running still disables writes when the
            // presentation has no actor.
            val writeEnabled = fresh.value &&
                !loading.value &&
                api.nativePageWrites.actor(presentation) != null
            PageDocumentsPanel(
                api = api,
                presentation = presentation,
                pageId = activeVersionId,
                detail = current,
                canStage = enabled,
                sourceReady = writeEnabled,
                onBusyChanged = remember(busy) { { value: Boolean -> busy.value = value } },
                onCompleted = remember(selected, editing, settingsOpen, renameOpen) {
                    // Switch to the chosen page, close open editors and trigger a reload.
                    { pageId: String ->
                        selected.value = pageId
                        editing.value = null
                        settingsOpen.value = false
                        renameOpen.value = false
                        // Incrementing always yields a new value, so reopening the same page still
                        // registers as a change.
                        reload.value = reload.value + 1
                    }
                },
            )
        }
    }
}
