/*
 * The shell's Contacts, Leads and Companies screens with the contact and company details and a
 * contact's channels and privacy. Details return to the screen that opened them (the holders live
 * in CrmShell, so other screens can open a contact or company too).
 */
package ch.forwardslash.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ch.forwardslash.android.data.CrmCompany
import ch.forwardslash.android.data.CrmContact
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.ui.CompanyDetailScreen
import ch.forwardslash.android.ui.CompanyListScreen
import ch.forwardslash.android.ui.ContactDetailScreen
import ch.forwardslash.android.ui.ContactListScreen
import ch.forwardslash.android.ui.NativeContactChannelState
import ch.forwardslash.android.ui.NativeContactChannelsScreen
import ch.forwardslash.android.ui.NativeContactMutationInterlock
import ch.forwardslash.android.ui.NativeContactPrivacyScreen
import ch.forwardslash.android.ui.NativeContactPrivacyState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Names every value of selected that the when in CrmShellContactsContent handles; each of these
 * seven strings has a branch there.
 */
internal val CONTACT_SHELL_SCREENS =
    setOf("Contacts", "Leads", "Companies", "Contact detail", "Contact channels", "Contact privacy", "Company detail")

/** Reads contact contactId as the API gives it and shows it in "Contact detail"; leaving it returns to returnTarget. */
internal fun openContact(
    scope: CoroutineScope,
    api: ForwardslashApi,
    selectedContact: MutableState<CrmContact?>,
    contactReturnTo: MutableState<String>,
    selected: MutableState<String>,
    contactId: String,
    returnTarget: String,
) = scope.launch {
    // Reads the detail off the main thread, then takes body.data. A null body or missing data
    // leaves contact null, so every field below becomes null and the detail still opens with only
    // contactId.
    val data = withContext(Dispatchers.IO) { api.contactDetail(contactId) }.body?.optJSONObject("data")
    val contact = data?.optJSONObject("contact")
    // Yields a field only when it is a non-blank string: a missing key, a number such as 42, or "
    // " all give null.
    fun text(json: JSONObject?, key: String) = (json?.opt(key) as? String)?.ifBlank { null }
    // The company name is read from data.company, next to the contact, not from the contact
    // object. The three false arguments are passed by position as they stand.
    selectedContact.value = CrmContact(contactId, text(contact, "name"), text(contact, "title"), text(contact, "status"), text(contact, "companyId"),
        text(data?.optJSONObject("company"), "name"), false, false, false, text(contact, "firstName"), text(contact, "lastName"))
    // Set before the screen switch, so the detail's back label and Close both use the caller's
    // target.
    contactReturnTo.value = returnTarget
    selected.value = "Contact detail"
}

/**
 * Shows the screen that selected names. The selection, the chosen contact and company, and both
 * return targets are holders owned by the caller, so writing to them here moves the whole shell.
 */
@Composable
internal fun CrmShellContactsContent(
    api: ForwardslashApi,
    workspaceId: String,
    viewerRole: String,
    selected: MutableState<String>,
    selectedContact: MutableState<CrmContact?>,
    contactReturnTo: MutableState<String>,
    selectedCompany: MutableState<CrmCompany?>,
    companyReturnTo: MutableState<String>,
    onSessionExpired: () -> Unit,
) {
    // Channel and Privacy changes of a contact share one lock, and a held one blocks contact edits.
    val contactInterlock = remember { NativeContactMutationInterlock() }
    // Remembered without a key, so channel and privacy state last across moves between these
    // screens for as long as this composable stays in composition.
    val contactChannels = remember { NativeContactChannelState(contactInterlock) }
    val contactPrivacy = remember { NativeContactPrivacyState(contactInterlock) }
    // There is no else branch, and the three detail branches need their holder, so an unknown
    // value, a null contact or a null company composes nothing.
    when (selected.value) {
        "Contacts", "Leads" -> ContactListScreen(api, selected.value == "Leads", onSessionExpired, canImport = selected.value == "Contacts") {
            // The return target is the list that opened the detail, "Contacts" or "Leads". It is
            // captured before selected changes to "Contact detail".
            selectedContact.value = it; contactReturnTo.value = selected.value; selected.value = "Contact detail"
        }
        "Companies" -> CompanyListScreen(api, onSessionExpired) {
            // A company opened from this list always returns to "Companies".
            selectedCompany.value = it; companyReturnTo.value = "Companies"; selected.value = "Company detail"
        }
        "Contact detail" -> selectedContact.value?.let { contact ->
            ContactDetailScreen(api, contact, backLabel = "Back to ${contactReturnTo.value.lowercase()}",
                channelChangesBlocked = contactInterlock.label != null, onSessionExpired = onSessionExpired,
                onClose = { selected.value = contactReturnTo.value },
                onFieldChanged = { companyId ->
                    selectedCompany.value = CrmCompany(companyId, null, null, null, null)
                    companyReturnTo.value = "Contact detail"; selected.value = "Company detail"
                },
                onOpenChannels = { selected.value = "Contact channels" }, onOpenPrivacy = { selected.value = "Contact privacy" })
        }
        "Contact channels" -> selectedContact.value?.let {
            // Both sub-screens use the held contact's id and always return to the detail, whose
            // own return target stays unchanged.
            NativeContactChannelsScreen(api, workspaceId, it.id, contactChannels, onSessionExpired, onBack = { selected.value = "Contact detail" })
        }
        "Contact privacy" -> selectedContact.value?.let {
            NativeContactPrivacyScreen(api, workspaceId, it.id, contactPrivacy, onSessionExpired, onBack = { selected.value = "Contact detail" })
        }
        "Company detail" -> selectedCompany.value?.let { company ->
            CompanyDetailScreen(api, company, onSessionExpired, onClose = { selected.value = companyReturnTo.value }, viewerRole = viewerRole,
                backLabel = "Back to ${companyReturnTo.value.lowercase()}") {
                // A contact opened from a company returns to "Company detail". companyReturnTo is
                // left untouched, so closing the company later still goes back to wherever the
                // company was opened from.
                selectedContact.value = it; contactReturnTo.value = "Company detail"; selected.value = "Contact detail"
            }
        }
    }
}
