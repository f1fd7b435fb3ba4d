/*
 * The shell's Reports screen (the report explorer), the saved list a report was saved as, and
 * Targets (list and detail; a target's pipeline or project link opens that screen). One
 * SavedViewDefinitionState serves the list screens, so a held list request blocks every list write.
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
import ch.forwardslash.android.ui.TargetSettingsState
import ch.forwardslash.android.ui.TargetsScreen

@Composable
internal fun CrmShellReportsContent(
    api: ForwardslashApi,
    workspaceId: String,
    selected: MutableState<String>,
    onSessionExpired: () -> Unit,
) {
    val state = remember { SavedViewDefinitionState() }
    val listId = remember { mutableStateOf<String?>(null) }
    val targetId = remember { mutableStateOf<String?>(null) }
    val openList = { id: String -> listId.value = id; selected.value = "Saved report list" }
    when (selected.value) {
        "Reports" -> ReportsExplorerScreen(api, workspaceId, state, onSessionExpired, onOpenList = openList)
        "Targets" -> TargetsScreen(api, workspaceId, remember { TargetSettingsState() }, onSessionExpired, targetId.value,
            onSelect = { targetId.value = it },
            onOpenContext = { type, _, _ -> mapOf("pipeline" to "Pipeline", "project" to "Projects")[type]?.let { selected.value = it } })
        else -> FsEmptyState(selected.value, "This screen is not available in this version.")
    }
}
