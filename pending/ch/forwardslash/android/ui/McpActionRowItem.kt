/*
 * Renders the Save and Refresh buttons of the MCP workflow as one lazy-list row. Save clears the
 * earlier verification, review, release and editor state, marks the shared NativeMcpWorkflowState
 * busy, and launches McpSaveAction in the given scope. Refresh hands the same holders to
 * McpRefreshAction. Both buttons stay disabled while the workflow is hidden, busy or loading.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.McpTool
import ch.forwardslash.android.data.NativeContactChannelSnapshot
import ch.forwardslash.android.data.NativeMcpReview
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implements the LazyItemScope item-content function type, so an instance can be passed directly
 * as lazy-list item content; writes to the MutableState holders recompose any composable that
 * reads them.
 */
internal class McpActionRowItem(
    private val state: NativeMcpWorkflowState,
    private val scope: CoroutineScope,
    private val api: ForwardslashApi,
    private val expectedWorkspaceId: String,
    private val onSessionExpired: () -> Unit,
    private val tokenState: MutableState<String>,
    private val reviewState: MutableState<NativeMcpReview?>,
    private val releaseState: MutableState<Pair<NativeMcpReview, NativeContactChannelSnapshot>?>,
    private val editorInstanceState: MutableState<Long>,
    private val selectedToolState: MutableState<McpTool?>,
    private val resultState: MutableState<String?>,
    private val queuedState: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override operator fun invoke(itemScope: LazyItemScope) {
        Row(verticalAlignment = Alignment.Top) {
            // Save also needs non-blank text in the field, so a field holding only "  " leaves the
            // button disabled.
            val canSave =
                state.visible &&
                    !state.busy &&
                    !state.loading &&
                    tokenState.value.isNotBlank()
            // Remembered across recompositions with state, scope, api and expectedWorkspaceId as
            // keys. The lambda reads tokenState.value when tapped, so it sends the current text
            // rather than the text at remember time.
            val saveTokenAction =
                remember(state, scope, api, expectedWorkspaceId) {
                    {
                        // Surrounding whitespace is dropped, so " abc " is saved as "abc".
                        val token = tokenState.value.trim()
                        // Both generations are read before any state changes and handed to
                        // McpSaveAction together with the live state, so the action carries the
                        // values as they were at the tap.
                        val generation = state.generation
                        val accessGeneration = state.accessGeneration
                        // busy is set before the launch, so canSave and canRefresh both turn false
                        // on the next recomposition.
                        state.busy = true
                        // Results of any earlier verification are cleared, so nothing stale is
                        // shown while the save runs.
                        state.error = null
                        state.fresh = false
                        state.verification = null
                        state.evidence = null
                        reviewState.value = null
                        releaseState.value = null
                        closeEditor(editorInstanceState, selectedToolState, resultState)
                        scope.launch(
                            block =
                                McpSaveAction(
                                    generation = generation,
                                    accessGeneration = accessGeneration,
                                    state = state,
                                    api = api,
                                    token = token,
                                    expectedWorkspaceId = expectedWorkspaceId,
                                    tokenState = tokenState,
                                ),
                        )
                    }
                }
            Button(saveTokenAction, enabled = canSave) { Text("Save and verify") }
            // Refresh depends on api.hasMcpToken() rather than on the text field. It can be
            // enabled while the field is empty, and disabled when a token is typed but not saved.
            val canRefresh = state.visible && !state.busy && !state.loading && api.hasMcpToken()
            val refreshStatusAction =
                remember(state, scope, api, onSessionExpired, expectedWorkspaceId) {
                    McpRefreshAction(
                        state = state,
                        scope = scope,
                        queuedState = queuedState,
                        reviewState = reviewState,
                        releaseState = releaseState,
                        editorInstanceState = editorInstanceState,
                        selectedToolState = selectedToolState,
                        resultState = resultState,
                        expectedWorkspaceId = expectedWorkspaceId,
                        onSessionExpired = onSessionExpired,
                        api = api,
                    )
                }
            TextButton(refreshStatusAction, enabled = canRefresh) { Text("Refresh status") }
        }
    }
}
