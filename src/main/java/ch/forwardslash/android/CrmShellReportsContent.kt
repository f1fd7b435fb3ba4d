/*
 * The shell's Reports screen (the report explorer), Lists (SavedViewsScreen: its New filtered list
 * opens Reports), the saved list a report or Lists opens (a company or contact of it opens in the
 * module record detail), and
 * Targets (list and detail; a target's pipeline or project link opens that screen), and
 * Automations (the rule list, where a rule opens AutomationRuleDialog to edit it). One
 * SavedViewDefinitionState serves the list screens, so a held list request blocks every list write.
 */
package ch.forwardslash.android

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import ch.forwardslash.android.data.CrmModuleItem
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.ui.AutomationRuleDialog
import ch.forwardslash.android.ui.FsEmptyState
import ch.forwardslash.android.ui.ReportSavedListScreen
import ch.forwardslash.android.ui.ReportsExplorerScreen
import ch.forwardslash.android.ui.SavedViewDefinitionState
import ch.forwardslash.android.ui.SavedViewsScreen
import ch.forwardslash.android.ui.TargetSettingsState
import ch.forwardslash.android.ui.TargetsScreen

@Composable
internal fun CrmShellReportsContent(
    api: ForwardslashApi,
    workspaceId: String,
    selected: MutableState<String>,
    onSessionExpired: () -> Unit,
    listId: MutableState<String?> = remember { mutableStateOf(null) },
) {
    val state = remember { SavedViewDefinitionState() }
    val targetId = remember { mutableStateOf<String?>(null) }
    // A record opened from a saved list (module title and item); Back returns to the list.
    val record = remember { mutableStateOf<Pair<String, CrmModuleItem>?>(null) }
    val listReturnTo = remember { mutableStateOf("Reports") }
    val openList = { id: String ->
        if (selected.value != "Saved report list") listReturnTo.value = selected.value
        listId.value = id; selected.value = "Saved report list"
    }
    when (selected.value) {
        "Reports" -> ReportsExplorerScreen(api, workspaceId, state, onSessionExpired, onOpenList = openList)
        "Lists" -> SavedViewsScreen(api, workspaceId, state, onSessionExpired, onOpenList = openList, onCreateList = { selected.value = "Reports" })
        "Saved report list" -> record.value?.let { (module, item) ->
            ModuleRecordDetailScreen(api, workspaceId, module, item, onSessionExpired, onBack = { record.value = null })
        } ?: listId.value?.let { id ->
            ReportSavedListScreen(id, api, workspaceId, state, onSessionExpired, onBack = { selected.value = listReturnTo.value },
                onOpenLists = { selected.value = "Lists" }, onOpenList = openList, onOpenReports = { selected.value = "Reports" },
                onOpenRecord = { entity, recordId, label ->
                    mapOf("company" to "Companies", "contact" to "Contacts")[entity]?.let { record.value = it to CrmModuleItem(recordId, label, "") }
                })
        } ?: FsEmptyState(selected.value, "Open a saved list from Reports or Lists.")
        "Targets" -> TargetsScreen(api, workspaceId, remember { TargetSettingsState() }, onSessionExpired, targetId.value,
            onSelect = { targetId.value = it },
            onOpenContext = { type, _, _ -> mapOf("pipeline" to "Pipeline", "project" to "Projects")[type]?.let { selected.value = it } })
        "Automations" -> Column {
            val editing = remember { mutableStateOf<String?>(null) }
            val adding = remember { mutableStateOf(false) }
            val saved = remember { mutableStateOf(0) }
            TextButton({ adding.value = true }) { Text("Add automation rule") }
            key(saved.value) { ModuleScreen("Automations", api, onSessionExpired, onOpenRecord = { editing.value = it.id }) }
            if (adding.value || editing.value != null) {
                val close = { adding.value = false; editing.value = null }
                AutomationRuleDialog(api, editing.value, onSessionExpired, onDismiss = close, onSaved = { close(); saved.value++ })
            }
        }
        else -> FsEmptyState(selected.value, "This screen is not available in this version.")
    }
}
