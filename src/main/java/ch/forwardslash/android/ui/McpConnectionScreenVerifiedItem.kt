/*
 * Shows the verified workspace, MCP actor, tool count and environment, followed by a tool search
 * field.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import ch.forwardslash.android.data.McpVerification

@Composable
internal fun LazyItemScope.McpConnectionScreenVerifiedItem(
    verified: McpVerification,
    search: MutableState<String>,
) {
    Text("Workspace ${verified.workspaceId} · MCP actor ${verified.identity.actorId}")
    // A "+" marks an incomplete tool list. For example, 20 tools with toolsComplete false renders
    // as "20+ tools · " followed by the environment.
    Text("${verified.tools.size}${if (verified.toolsComplete) "" else "+"} tools · ${verified.environment}")
    OutlinedTextField(
        value = search.value,
        onValueChange = { search.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { SearchToolsLabel() },
        singleLine = true,
    )
}
