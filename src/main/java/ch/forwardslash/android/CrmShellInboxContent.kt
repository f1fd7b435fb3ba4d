/*
 * Shows the inbox inside the CRM shell's column and turns each open request from the inbox into
 * navigation by writing to state holders that the caller owns. Opening a company builds a record
 * that holds only the id, with every other field null; a contact is read by its id (openContact).
 * Either then records "Inbox" as the screen to return to and switches the selected screen to the
 * matching detail view.
 * Campaign, deal, page and meeting ids go to openModuleRecord with a module title, a stub item
 * named from the id with an empty detail, and a return target. Write access to the inbox is worked
 * out from the signed-in account's role.
 */
package ch.forwardslash.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier

import ch.forwardslash.android.data.CrmCompany
import ch.forwardslash.android.data.CrmContact
import ch.forwardslash.android.data.CrmModuleItem
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.ui.InboxScreen

/**
 * Keeps no state of its own: every selection and return target lives in the caller's MutableState
 * holders, so the detail screens read whatever these callbacks write.
 */
@Composable
internal fun ColumnScope.CrmShellInboxContent(
    api: ForwardslashApi,
    onSessionExpired: () -> Unit,
    account: AppState.SignedIn,
    selectedCompany: MutableState<CrmCompany?>,
    companyReturnTo: MutableState<String>,
    selected: MutableState<String>,
    selectedContact: MutableState<CrmContact?>,
    contactReturnTo: MutableState<String>,
    selectedModuleRecord: MutableState<CrmModuleItem?>,
    moduleRecordModule: MutableState<String>,
    moduleRecordReturnTo: MutableState<String>,
) {
    val scope = rememberCoroutineScope()
    // Weight 1f lets the inbox take the column's leftover height. Only the roles "member", "admin"
    // and "owner" get write access, so a role such as "viewer" or an empty role gets canAct
    // = false. Campaigns, deals, pages and meetings all pass "Inbox" as their return target.
    InboxScreen(
        api = api,
        onSessionExpired = onSessionExpired,
        modifier = Modifier.weight(1f),
        onCompanySelected = { companyId ->
            selectedCompany.value = CrmCompany(companyId, null, null, null, null)
            companyReturnTo.value = "Inbox"
            selected.value = "Company detail"
        },
        onContactSelected = { contactId -> openContact(scope, api, selectedContact, contactReturnTo, selected, contactId, "Inbox") },
        onOpenCampaign = { id ->
            openModuleRecord(
                selectedModuleRecord = selectedModuleRecord,
                moduleRecordModule = moduleRecordModule,
                moduleRecordReturnTo = moduleRecordReturnTo,
                selected = selected,
                moduleTitle = "Campaigns",
                item = CrmModuleItem(id = id, title = "Campaign $id", detail = ""),
                returnTarget = "Inbox",
            )
        },
        onOpenDeal = { id ->
            openModuleRecord(
                selectedModuleRecord = selectedModuleRecord,
                moduleRecordModule = moduleRecordModule,
                moduleRecordReturnTo = moduleRecordReturnTo,
                selected = selected,
                moduleTitle = "Pipeline",
                item = CrmModuleItem(id = id, title = "Deal $id", detail = ""),
                returnTarget = "Inbox",
            )
        },
        onOpenPage = { id ->
            openModuleRecord(
                selectedModuleRecord = selectedModuleRecord,
                moduleRecordModule = moduleRecordModule,
                moduleRecordReturnTo = moduleRecordReturnTo,
                selected = selected,
                moduleTitle = "Pages",
                item = CrmModuleItem(id = id, title = "Page $id", detail = ""),
                returnTarget = "Inbox",
            )
        },
        onOpenMeeting = { id ->
            openModuleRecord(
                selectedModuleRecord = selectedModuleRecord,
                moduleRecordModule = moduleRecordModule,
                moduleRecordReturnTo = moduleRecordReturnTo,
                selected = selected,
                moduleTitle = "Meetings",
                item = CrmModuleItem(id = id, title = "Meeting $id", detail = ""),
                returnTarget = "Inbox",
            )
        },
        canAct = account.role in setOf("member", "admin", "owner"),
    )
}
