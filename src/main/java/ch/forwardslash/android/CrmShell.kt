/*
 * The signed-in shell: a drawer naming the screens, a top bar with the workspace picker and the
 * notification center, and the selected screen below. The selection and the detail holders
 * (company, contact, module record, search hits) with their return targets live here, so every
 * screen reads and writes the same ones; a workspace switch clears them (switchWorkspace) and
 * restarts the screens. To add a screen: its name in CRM_SHELL_SCREENS (if the drawer offers it)
 * and one branch in the when below.
 */
package ch.forwardslash.android

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ch.forwardslash.android.data.CrmCompany
import ch.forwardslash.android.data.CrmContact
import ch.forwardslash.android.data.CrmModuleItem
import ch.forwardslash.android.data.CrmSearchItem
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.mobileNavigationDestination
import ch.forwardslash.android.ui.AppearanceSettingsScreen
import ch.forwardslash.android.ui.McpConnectionScreen
import ch.forwardslash.android.ui.NativeMcpWorkflowState
import ch.forwardslash.android.ui.EmailDetailScreen
import ch.forwardslash.android.ui.FsBanner
import ch.forwardslash.android.ui.FsEmptyState
import ch.forwardslash.android.ui.GlobalSearchScreen
import ch.forwardslash.android.ui.NativeTeamChatScreen
import ch.forwardslash.android.ui.NotificationCenterDialog
import ch.forwardslash.android.ui.OverviewScreen
import ch.forwardslash.android.ui.PagesScreen
import ch.forwardslash.android.ui.SearchResultDetailScreen
import ch.forwardslash.android.ui.SettingsScreen
import kotlinx.coroutines.launch

/** The drawer's entries, in order. "Notifications" opens the notification center. */
internal val CRM_SHELL_SCREENS = listOf(
    "Overview",
    "Inbox",
    "Pipeline",
    "Tasks",
    "Calls",
    "Calendar",
    "Search",
    "Contacts",
    "Leads",
    "Companies",
    "Pages",
    "Campaigns",
    "Projects",
    "Forms",
    "Agents",
    "Automations",
    "Integrations",
    "Reports",
    "Boards",
    "Lists",
    "Targets",
    "Notifications",
    "Settings",
    "Team chat",
    "Appearance",
    "MCP connection",
)

/** Drawer screens that show the generic module list (ModuleScreen). */
internal val MODULE_LIST_SCREENS = setOf("Campaigns", "Projects", "Forms", "Agents", "Integrations")

/** Shows item of module moduleTitle in "Module detail"; leaving it returns to returnTarget. */
internal fun openModuleRecord(
    selectedModuleRecord: MutableState<CrmModuleItem?>,
    moduleRecordModule: MutableState<String>,
    moduleRecordReturnTo: MutableState<String>,
    selected: MutableState<String>,
    moduleTitle: String,
    item: CrmModuleItem,
    returnTarget: String,
) {
    // The record, its module title and its return target are written before selected, because the
    // "Module detail" branch reads all three; with a null selectedModuleRecord that branch's let
    // draws nothing at all.
    selectedModuleRecord.value = item
    moduleRecordModule.value = moduleTitle
    moduleRecordReturnTo.value = returnTarget
    // "Module detail" is not a drawer entry. The drawer highlight for it comes from
    // mobileNavigationDestination, which is given both the selection and moduleRecordModule.
    selected.value = "Module detail"
}

/**
 * CrmShell owns all navigation holders for one signed-in account. Its screens get setters and
 * callbacks instead of their own copies, and onWorkspaceChanged receives any new AppState after a
 * workspace switch or an identity change in Settings.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CrmShell(
    api: ForwardslashApi,
    account: AppState.SignedIn,
    onWorkspaceChanged: (AppState) -> Unit,
    onSessionExpired: () -> Unit,
    onSignOut: () -> Unit,
) {
    // The tenantId is passed to most screens and keys the content block below. When
    // onWorkspaceChanged leads to an account with another tenantId, every screen's remembered
    // state inside that block is rebuilt.
    val workspaceId = account.tenantId
    // This scope opens and closes the drawer, and it is passed to openContact. It also runs
    // switchWorkspace, so the switch runs in the shell's scope and not in the picker dialog's.
    val scope = rememberCoroutineScope()
    val drawer = rememberDrawerState(DrawerValue.Closed)
    // Holds a screen name. Drawer clicks write entries from CRM_SHELL_SCREENS, and the openers
    // write detail names such as "Company detail". Any name with no branch below shows
    // FsEmptyState.
    val selected = remember { mutableStateOf("Overview") }
    val selectedCompany = remember { mutableStateOf<CrmCompany?>(null) }
    // BackHandler reads this when it leaves "Company detail". It starts as "Companies", and
    // openFromDeal sets it to "Pipeline".
    val companyReturnTo = remember { mutableStateOf("Companies") }
    val selectedContact = remember { mutableStateOf<CrmContact?>(null) }
    // BackHandler reads this when it leaves "Contact detail". "Contact channels" and "Contact
    // privacy" go back to "Contact detail" first, and only then to this target.
    val contactReturnTo = remember { mutableStateOf("Contacts") }
    val selectedModuleRecord = remember { mutableStateOf<CrmModuleItem?>(null) }
    // Stays empty until openModuleRecord sets it. It is the module title given to
    // ModuleRecordDetailScreen and the second input to mobileNavigationDestination.
    val moduleRecordModule = remember { mutableStateOf("") }
    val moduleRecordReturnTo = remember { mutableStateOf("Overview") }
    // When both this and selectedSearchResult are set, the Search branch shows the email, because
    // email is checked first.
    val selectedSearchEmail = remember { mutableStateOf<CrmSearchItem?>(null) }
    val selectedSearchResult = remember { mutableStateOf<CrmSearchItem?>(null) }
    val showingWorkspacePicker = remember { mutableStateOf(false) }
    // Set to true when a workspace is clicked. While it is true, every workspace button is
    // disabled, so no second switch can be launched from the picker.
    val switchingWorkspace = remember { mutableStateOf(false) }
    // Cleared when the picker is opened and again on each workspace click, so a banner only ever
    // shows the error of the latest attempt.
    val workspaceSwitchError = remember { mutableStateOf<String?>(null) }
    // Set by the bell icon and by the drawer's "Notifications" entry. That entry never changes
    // selected.
    val showingNotifications = remember { mutableStateOf(false) }

    // Back leaves a detail for its return target, any other screen for Overview.
    BackHandler(enabled = selected.value != "Overview") {
        // For example, Back from "Contact privacy" goes to "Contact detail", and the next Back
        // goes to contactReturnTo, such as "Pipeline". The handler is disabled on "Overview", so
        // Back there falls through to the system's default handling.
        selected.value = when (selected.value) {
            "Company detail" -> companyReturnTo.value
            "Contact detail" -> contactReturnTo.value
            "Contact channels", "Contact privacy" -> "Contact detail"
            "Module detail" -> moduleRecordReturnTo.value
            else -> "Overview"
        }
    }
    ModalNavigationDrawer(drawerState = drawer, drawerContent = {
        ModalDrawerSheet {
            // The column scrolls because the drawer lists every entry of CRM_SHELL_SCREENS plus
            // "Sign out".
            Column(Modifier.verticalScroll(rememberScrollState()).padding(12.dp)) {
                Text(account.name, style = MaterialTheme.typography.titleMedium)
                Text(account.email, Modifier.padding(bottom = 8.dp))
                // For a detail screen such as "Module detail", the mapped destination becomes the
                // highlighted entry. When the mapping returns null, the raw selection is compared
                // with each entry name.
                val current = mobileNavigationDestination(selected.value, moduleRecordModule.value) ?: selected.value
                (CRM_SHELL_SCREENS + "Sign out").forEach { screen ->
                    NavigationDrawerItem(label = { Text(screen) }, selected = screen == current, onClick = {
                        scope.launch { drawer.close() }
                        when (screen) {
                            "Sign out" -> onSignOut()
                            "Notifications" -> showingNotifications.value = true
                            else -> selected.value = screen
                        }
                    })
                }
            }
        }
    }) {
        // The title shows selected as it stands, so a detail screen shows names such as "Module
        // detail" or "Contact detail".
        Scaffold(topBar = {
            TopAppBar(
                title = { Text(selected.value) },
                navigationIcon = { IconButton(onClick = { scope.launch { drawer.open() } }) { Icon(Icons.Default.Menu, "Menu") } },
                actions = {
                    TextButton(onClick = { workspaceSwitchError.value = null; showingWorkspacePicker.value = true }) { Text(account.workspace) }
                    IconButton(onClick = { showingNotifications.value = true }) { Icon(Icons.Default.Notifications, "Notifications") }
                },
            )
        }) { padding ->
            Column(Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp)) {
                // A new workspace starts every screen afresh.
                key(workspaceId) {
                    // The deal Pipeline shows. A deal's company, person, campaign or project opens here, and its Back
                    // returns to the deal.
                    val selectedDeal = remember { mutableStateOf<String?>(null) }
                    // Opens a linked record from a deal, always with "Pipeline" as the return
                    // target. For other screen names, the item's name is the screen minus its last
                    // character plus the id: "Campaigns" and "42" give "Campaign 42".
                    val openFromDeal: (String, String) -> Unit = { screen, id ->
                        when (screen) {
                            "Company detail" -> {
                                // Only the id is known here, and the other four fields are null.
                                selectedCompany.value = CrmCompany(id, null, null, null, null)
                                // The return target is set before the selection, and Back from the
                                // company then comes to "Pipeline".
                                companyReturnTo.value = "Pipeline"; selected.value = screen
                            }
                            "Contact detail" -> openContact(scope, api, selectedContact, contactReturnTo, selected, id, "Pipeline")
                            else -> openModuleRecord(selectedModuleRecord, moduleRecordModule, moduleRecordReturnTo, selected, screen,
                                CrmModuleItem(id, "${screen.dropLast(1)} $id", ""), "Pipeline")
                        }
                    }
                    // The CONTACT_SHELL_SCREENS and MODULE_LIST_SCREENS branches are tested in
                    // order after the literal names above them. A name that matches an earlier
                    // branch never reaches these sets.
                    when (selected.value) {
                        "Overview" -> OverviewScreen(api, account.workspace)
                        "Inbox" -> CrmShellInboxContent(
                            api, onSessionExpired, account, selectedCompany, companyReturnTo, selected, selectedContact,
                            contactReturnTo, selectedModuleRecord, moduleRecordModule, moduleRecordReturnTo,
                        )
                        "Search" -> {
                            // Each detail's onBack clears only its own holder, and the Search
                            // screen comes back once both holders are null.
                            val email = selectedSearchEmail.value
                            val hit = selectedSearchResult.value
                            // onOpenRecordList sends "email" hits to the email holder and all
                            // other types to selectedSearchResult.
                            if (email != null) EmailDetailScreen(api, email.id, email.label, onSessionExpired, onBack = { selectedSearchEmail.value = null })
                            else if (hit != null) SearchResultDetailScreen(api, hit, onSessionExpired, onBack = { selectedSearchResult.value = null })
                            else GlobalSearchScreen(api, onSessionExpired, onOpenRecordList = {
                                if (it.type == "email") selectedSearchEmail.value = it else selectedSearchResult.value = it
                            })
                        }
                        in CONTACT_SHELL_SCREENS -> CrmShellContactsContent(api, workspaceId, account.role.orEmpty(), selected,
                            selectedContact, contactReturnTo, selectedCompany, companyReturnTo, onSessionExpired)
                        // PagesScreen hands onOpenPage and onOpenProduct to its panels as their Open contact and Open campaign.
                        "Pages" -> PagesScreen(api, onSessionExpired, enabled = true, workspaceId = workspaceId,
                            onOpenPage = { openContact(scope, api, selectedContact, contactReturnTo, selected, it, "Pages") },
                            onOpenProduct = {
                                openModuleRecord(selectedModuleRecord, moduleRecordModule, moduleRecordReturnTo, selected, "Campaigns", CrmModuleItem(it, "Campaign $it", ""), "Pages")
                            })
                        "Pipeline", "Tasks", "Calls", "Calendar" -> CrmShellDealsContent(api, workspaceId, selected.value, onSessionExpired,
                            selectedDeal, openFromDeal)
                        "Reports", "Lists", "Saved report list", "Targets", "Automations" -> CrmShellReportsContent(api, workspaceId, selected, onSessionExpired)
                        in MODULE_LIST_SCREENS -> ModuleScreen(selected.value, api, onSessionExpired, onOpenRecord = {
                            openModuleRecord(selectedModuleRecord, moduleRecordModule, moduleRecordReturnTo, selected, selected.value, it, selected.value)
                        })
                        "Module detail" -> selectedModuleRecord.value?.let { record ->
                            ModuleRecordDetailScreen(api, workspaceId, moduleRecordModule.value, record, onSessionExpired,
                                onBack = { selected.value = moduleRecordReturnTo.value },
                                onOpenContact = { openContact(scope, api, selectedContact, contactReturnTo, selected, it, "Module detail") },
                                onOpenDealLink = { screen, id -> selectedDeal.value = record.id; openFromDeal(screen, id) })
                        }
                        "Settings" -> SettingsScreen(api, workspaceId, onSessionExpired, account.role,
                            onAccountChanged = { onWorkspaceChanged(account.copy(name = it.name.orEmpty().ifBlank { it.email }, email = it.email)) },
                            onIdentityChanged = { onWorkspaceChanged(authenticatedState(it)) })
                        "Team chat" -> NativeTeamChatScreen(api, workspaceId, onSessionExpired)
                        "Boards" -> CrmShellBoardsContent(api, workspaceId, onSessionExpired)
                        "Appearance" -> AppearanceSettingsScreen()
                        "MCP connection" -> McpConnectionScreen(api, workspaceId, remember { NativeMcpWorkflowState() }, onSessionExpired)
                        else -> FsEmptyState(selected.value, "This screen is not available in this version.")
                    }
                }
            }
        }
    }
    // The notification dialog is drawn outside the drawer and over any selected screen. Its
    // dismiss callback resets the flag.
    if (showingNotifications.value) {
        NotificationCenterDialog(api, onSessionExpired) { showingNotifications.value = false }
    }
    // The picker stays open until Close, dismissal or switchWorkspace, which is handed
    // showingWorkspacePicker.
    if (showingWorkspacePicker.value) {
        AlertDialog(
            onDismissRequest = { showingWorkspacePicker.value = false },
            title = { Text("Workspaces") },
            text = {
                Column {
                    // The option for the current workspaceId is always disabled, so the picker
                    // cannot switch to the workspace already in use.
                    account.workspaces.forEach { workspace ->
                        TextButton(
                            onClick = {
                                switchingWorkspace.value = true
                                workspaceSwitchError.value = null
                                scope.launch {
                                    // companyReturnTo, contactReturnTo, moduleRecordModule and
                                    // moduleRecordReturnTo are not passed, so this call does not
                                    // receive them and they keep their values after a switch.
                                    switchWorkspace(
                                        api, workspace, onWorkspaceChanged, onSessionExpired, switchingWorkspace,
                                        workspaceSwitchError, selected, selectedCompany, selectedContact, selectedSearchEmail,
                                        selectedSearchResult, selectedModuleRecord, showingWorkspacePicker,
                                    )
                                }
                            },
                            enabled = !switchingWorkspace.value && workspace.id != workspaceId,
                        ) { WorkspaceOptionLabel(workspace, account) }
                    }
                    // The error banner appears below the options while the dialog stays open, so
                    // the user can pick another workspace.
                    workspaceSwitchError.value?.let { FsBanner(it, isError = true) }
                }
            },
            confirmButton = { TextButton(onClick = { showingWorkspacePicker.value = false }) { Text("Close") } },
        )
    }
}
