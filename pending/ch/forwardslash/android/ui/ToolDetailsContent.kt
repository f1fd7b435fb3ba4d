/*
 * Renders one MCP tool as a column holding its name, a status line, an optional description and a
 * Select button. The class is itself a composable lambda with a ColumnScope receiver, so an
 * instance can be passed wherever such column content is expected. Clicking Select hands the tool
 * and the shared states to mcpConnectionScreenToolAction. The workflow state and the verified
 * identity decide whether the button is enabled.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ch.forwardslash.android.data.McpTool
import ch.forwardslash.android.data.McpVerification
import ch.forwardslash.android.data.NATIVE_MCP_CHANNEL_TOOLS

/**
 * The MutableState fields belong to the caller; this class never reads or writes them and only
 * passes them on to the click handler.
 */
internal class ToolDetailsContent(
    private val tool: McpTool,
    private val state: NativeMcpWorkflowState,
    private val verification: McpVerification,
    private val editorInstanceState: MutableState<Long>,
    private val selectedToolState: MutableState<McpTool?>,
    private val argumentsState: MutableState<String>,
    private val resultState: MutableState<String?>,
) : (@Composable ColumnScope.() -> Unit) {
    @Composable
    override fun invoke(scope: ColumnScope) {
        Column {
            Text(text = tool.name, style = MaterialTheme.typography.titleSmall)
            Text(
                when {
                    tool.readOnly -> "Read only"
                    NATIVE_MCP_CHANNEL_TOOLS.contains(tool.name) -> "Contact channel change with original-state review"
                    else -> "Write execution unavailable in this native runner"
                },
            )
            if (tool.description.isNotBlank()) {
                Text(tool.description, style = MaterialTheme.typography.bodySmall)
            }
            // The click lambda is remembered with only tool and state as keys, so it is rebuilt
            // when either changes; otherwise it keeps the MutableState holders captured on its
            // first build.
            TextButton(
                onClick =
                    remember(
                        tool,
                        state,
                    ) {
                        {
                            mcpConnectionScreenToolAction(
                                tool,
                                state,
                                editorInstanceState,
                                selectedToolState,
                                argumentsState,
                                resultState,
                            )
                        }
                    },
                // Read-only tools are always usable; channel tools only for the verified, unheld actor.
                enabled =
                    isIdle(state) &&
                        (
                            tool.readOnly ||
                                (
                                    NATIVE_MCP_CHANNEL_TOOLS.contains(tool.name) &&
                                        !state.held &&
                                        !state.other &&
                                        verification.identity.actorId == state.actorId
                                )
                        ),
            ) {
                Text("Select")
            }
        }
    }
}
