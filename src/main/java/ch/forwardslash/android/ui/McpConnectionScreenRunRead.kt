/*
 * Runs a tool read on the IO dispatcher and stores its text in result only while stamp, access,
 * the selected tool and the editor instance all still match, so a stale or switched request
 * neither overwrites the output nor reports an error; the busy flag is cleared in every case.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.McpTool
import ch.forwardslash.android.data.NativeMcpIdentity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runRead(
    stamp: Long,
    access: Long,
    tool: McpTool,
    instance: Long,
    state: NativeMcpWorkflowState,
    api: ForwardslashApi,
    identity: NativeMcpIdentity,
    capturedArguments: String,
    selectedTool: MutableState<McpTool?>,
    editorInstance: MutableState<Long>,
    result: MutableState<String?>
) {
    try {
        val json = withContext(Dispatchers.IO) {
            readResponse(api, identity, tool, capturedArguments, stamp, access, instance, state, selectedTool, editorInstance)
        }
        if (isCurrent(state, stamp, access) && selectedTool.value == tool && editorInstance.value == instance) {
            // The formatted text is cut to at most 10,000 characters before it is stored.
            result.value = json.toString(2).take(10_000)
        }
    } catch (e: Exception) {
        if (isCurrent(state, stamp, access) && selectedTool.value == tool && editorInstance.value == instance) state.failure(e)
    } finally {
        state.busy = false
    }
}
