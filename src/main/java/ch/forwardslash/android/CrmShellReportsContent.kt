/*
 * The shell's Reports screen (the report explorer) and the saved list a report was saved as. One
 * SavedViewDefinitionState serves them all, so a held list request blocks every list write.
 */
package ch.forwardslash.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.ui.FsEmptyState
import ch.forwardslash.android.ui.ReportsExplorerScreen
import ch.forwardslash.android.ui.SavedViewDefinitionState

@Composable
internal fun CrmShellReportsContent(
    api: ForwardslashApi,
    workspaceId: String,
    selected: MutableState<String>,
    onSessionExpired: () -> Unit,
) {
    val state = remember { SavedViewDefinitionState() }
    val listId = remember { mutableStateOf<String?>(null) }
    val openList = { id: String -> listId.value = id; selected.value = "Saved report list" }
    when (selected.value) {
        "Reports" -> ReportsExplorerScreen(api, workspaceId, state, onSessionExpired, onOpenList = openList)
        else -> FsEmptyState(selected.value, "This screen is not available in this version.")
    }
}
