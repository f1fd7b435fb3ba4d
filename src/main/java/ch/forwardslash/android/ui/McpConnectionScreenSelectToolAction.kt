/*
 * Click action that selects a tool and resets the editor state that goes with it.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.McpTool

private class McpConnectionScreenSelectToolAction(
    private val tool: McpTool,
    private val state: NativeMcpWorkflowState,
    private val editorInstance: MutableState<Long>,
    private val selectedTool: MutableState<McpTool?>,
    private val arguments: MutableState<String>,
    private val result: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The counter changes on every selection, even when the same tool is selected again and
        // selectedTool stays equal.
        editorInstance.value += 1L
        selectedTool.value = tool
        // Arguments restart as an empty JSON object.
        arguments.value = "{}"
        result.value = null
        state.error = null
    }
}
