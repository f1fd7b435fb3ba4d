/*
 * Stages a native MCP write to a Contact. It gets a token, verifies the saved workspace token and
 * reads the contact snapshot on the IO dispatcher. It then builds a channel command and opens it
 * for review. After each IO step it rechecks that the stamp and access pair is current and that
 * the same tool and editor instance are still open, and returns quietly if not.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.McpTool
import ch.forwardslash.android.data.NATIVE_MCP_CHANNEL_TOOLS
import ch.forwardslash.android.data.NativeMcpReview
import ch.forwardslash.android.data.captureNativeMcpChannel
import ch.forwardslash.android.data.requireNativeMcpInteractiveActor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun runMcpConnectionStage(
    stamp: Long,
    access: Long,
    tool: McpTool,
    instance: Long,
    expectedWorkspaceId: String,
    capturedArguments: String,
    state: NativeMcpWorkflowState,
    onSessionExpired: () -> Unit,
    api: ForwardslashApi,
    selectedTool: MutableState<McpTool?>,
    editorInstance: MutableState<Long>,
    review: MutableState<NativeMcpReview?>,
    result: MutableState<String?>
) {
    try {
        // When member yields null the stage ends early, and the finally block still clears busy.
        val token = member(onSessionExpired, state, expectedWorkspaceId, api, stamp, access)
            ?: return@runMcpConnectionStage
        val verification = withContext(Dispatchers.IO) {
            verifyWorkspaceToken(
                api = api,
                stamp = stamp,
                access = access,
                state = state,
                expectedWorkspaceId = expectedWorkspaceId
            )
        }
        // Drop the result if the screen or editor moved on while verifying.
        if (!isCurrent(state, stamp, access) || selectedTool.value != tool || editorInstance.value != instance) return@runMcpConnectionStage
        requireNativeMcpInteractiveActor(verification.identity, expectedWorkspaceId, token)
        // Only a non-read-only tool with this name in the verified list, whose name is also in
        // NATIVE_MCP_CHANNEL_TOOLS, counts as supported.
        val supported = verification.tools.any { it.name == tool.name && !it.readOnly } && tool.name in NATIVE_MCP_CHANNEL_TOOLS
        if (!supported) throw IllegalArgumentException("This tool has no supported native Contact outcome workflow.")
        // A missing contact_id, or one that is not a string, throws here and ends in the catch
        // below.
        val contactId = JSONObject(capturedArguments).get("contact_id") as String
        // The read is given the same predicate as the guards after each IO step, including the
        // tool and editor checks.
        val snapshot = withContext(Dispatchers.IO) {
            stageActual(api, verification, contactId, stamp, access, tool, instance, state, selectedTool, editorInstance)
        }
        if (!isCurrent(state, stamp, access) || selectedTool.value != tool || editorInstance.value != instance) return@runMcpConnectionStage
        val command = captureNativeMcpChannel(verification.identity, tool.name, capturedArguments, snapshot)
        state.verification = verification
        state.stage(command)
        review.value = NativeMcpReview(command, stamp, access)
        closeEditor(editorInstance, selectedTool, result)
    } catch (error: Exception) {
        // Errors from a stale stamp, tool or editor are dropped, so only a flow that is still
        // current reports a failure.
        if (isCurrent(state, stamp, access) && selectedTool.value == tool && editorInstance.value == instance) state.failure(error)
    } finally {
        state.busy = false
    }
}
