/*
 * Builds the disposal result for the MCP connection screen's effect. On dispose it detaches the
 * lifecycle observer, hides and resets the workflow state, and clears every presentation holder,
 * including the token input.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

fun mcpConnectionScreenDisposable(
    owner: LifecycleOwner,
    observer: LifecycleEventObserver,
    state: NativeMcpWorkflowState,
    reviewState: MutableState<McpReviewPending?>,
    releaseState: MutableState<McpReleaseFocus?>,
    removalState: MutableState<String?>,
    editorInstanceState: MutableState<String?>,
    selectedToolState: MutableState<String?>,
    resultState: MutableState<String?>,
    tokenState: MutableState<String>,
): DisposableEffectResult = object : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        // Incrementing generation, rather than resetting it, keeps every later value different
        // from those seen before disposal.
        state.generation += 1
        state.visible = false
        state.fresh = false
        // Verification and evidence are dropped together with fresh, so a later visit starts
        // without them.
        state.verification = null
        state.evidence = null
        clearPresentations(reviewState, releaseState, removalState, editorInstanceState, selectedToolState, resultState, tokenState)
    }
}
