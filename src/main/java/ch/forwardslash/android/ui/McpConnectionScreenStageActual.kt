/*
 * Reads one contact's channel snapshot with the verified identity, passing the API a guard lambda
 * that decides whether the request still applies.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.McpTool
import ch.forwardslash.android.data.McpVerification
import ch.forwardslash.android.data.NativeContactChannelSnapshot

internal suspend fun stageActual(
    api: ForwardslashApi,
    verification: McpVerification,
    contactId: String,
    stamp: Long,
    access: Long,
    tool: McpTool,
    instance: Long,
    state: NativeMcpWorkflowState,
    selectedTool: MutableState<McpTool?>,
    editorInstance: MutableState<Long>
): NativeContactChannelSnapshot = api.readNativeMcpContact(verification.identity, contactId) {
    // The lambda reads the states each time it is called, so switching the tool or editor after
    // launch makes it return false.
    isCurrent(state, stamp, access) && selectedTool.value == tool && editorInstance.value == instance
}
