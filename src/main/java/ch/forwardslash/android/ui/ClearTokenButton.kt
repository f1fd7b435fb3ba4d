/*
 * Shows a button that removes the saved MCP token. It is enabled only while
 * mcpConnectionScreenValid accepts the receiver string, stamp, access, workflow state and pending
 * removal.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ch.forwardslash.android.data.ForwardslashApi

@Composable
internal fun String.ClearTokenButton(
    state: NativeMcpWorkflowState,
    stamp: Long,
    access: Long,
    api: ForwardslashApi,
    removalState: MutableState<String?>,
    tokenState: MutableState<String>,
) {
    val canClear = mcpConnectionScreenValid(this, stamp, access, state, removalState)
    // The click handler is kept across recompositions and rebuilt only when the receiver, state,
    // stamp, access or api changes.
    val dispatchClear: () -> Unit = remember(this, state, stamp, access, api) {
        {
            // Checked again on click, the workflow may have moved on since composition.
            if (mcpConnectionScreenValid(this, stamp, access, state, removalState)) {
                // Clears the token through the api, then drops the workflow access, then resets
                // the pending removal and empties the token input.
                api.clearMcpToken()
                state.clearAccess()
                removalState.value = null
                tokenState.value = ""
            }
        }
    }
    TextButton(onClick = dispatchClear, enabled = canClear) { Text("Token entfernen") }
}
