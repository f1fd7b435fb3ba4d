/*
 * Draws one tool card in a lazy list: the tool's label, its description and a full-width action
 * button whose look and behaviour depend on whether the tool is allowed. Pressing an allowed
 * tool's button opens the editor by writing the current instance, the tool name, default arguments
 * and a cleared result into the shared state holders. It also clears the workflow error. A tool
 * that is not allowed gets a disabled outlined button that does nothing.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ch.forwardslash.android.data.McpTool
import ch.forwardslash.android.data.McpVerification

@Composable
fun LazyItemScope.McpConnectionScreenItemContent(
    items: List<McpTool>,
    index: Int,
    state: NativeMcpWorkflowState,
    verified: McpVerification,
    editorInstanceState: MutableState<String?>,
    selectedToolState: MutableState<String?>,
    argumentsState: MutableState<String>,
    resultState: MutableState<String?>,
) {
    // Indexing throws when index is outside items, so the caller must pass a valid position.
    val tool = items[index]
    FsCard {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(tool.label, fontWeight = FontWeight.SemiBold)
            Text(
                toolDescription(tool),
                color = ChatMuted,
                style = MaterialTheme.typography.bodySmall,
            )
            val title =
                if (tool.allowed) {
                    "Ausführen"
                } else {
                    "Nicht verfügbar"
                }
            // Used as the semantic state description: for an allowed tool it repeats the title,
            // otherwise it explains why the tool cannot run.
            val explanationToolTip =
                if (tool.allowed) {
                    title
                } else {
                    "Dieses Werkzeug ist für den MCP-Zugriff dieser verbundenen Instanz nicht aktiviert."
                }
            if (tool.allowed) {
                // Default arguments come from the tool name and the verified source's contact id,
                // and the previous result and error are cleared so no output from an earlier run
                // stays visible.
                Button(
                    onClick = {
                        editorInstanceState.value = state.currentInstance
                        selectedToolState.value = tool.name
                        argumentsState.value =
                            defaultArgumentsFor(
                                tool.name,
                                verified.source.contactId
                            )
                        resultState.value = null
                        state.errorId = null
                        state.error = null
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics {
                            this.stateDescription = explanationToolTip
                        },
                ) { Text(title) }
            } else {
                // onClick does nothing and enabled is false, so this button only shows and
                // announces that the tool is unavailable.
                OutlinedButton(
                    onClick = {},
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics {
                            this.stateDescription = explanationToolTip
                        },
                    enabled = false,
                ) { Text(title) }
            }
        }
    }
}
