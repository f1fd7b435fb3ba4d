/*
 * Performs a native MCP tool read on the IO dispatcher, with a guard lambda tied to the state
 * captured at launch.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.McpTool
import ch.forwardslash.android.data.NativeMcpIdentity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun readResponse(
    api: ForwardslashApi, identity: NativeMcpIdentity, tool: McpTool,
    capturedArguments: String, stamp: Long, access: Long, instance: Long,
    state: NativeMcpWorkflowState, selectedTool: MutableState<McpTool?>,
    editorInstance: MutableState<Long>,
): JSONObject = withContext(Dispatchers.IO) {
    // The guard holds only while the load is current, the same tool is selected and the editor
    // instance is unchanged.
    api.readNativeMcpTool(identity, tool.name, capturedArguments) {
        isCurrent(state, stamp, access) && selectedTool.value == tool &&
            editorInstance.value == instance
    }
}
