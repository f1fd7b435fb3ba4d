/*
 * Shows one company: its profile (with edit, status, custom fields and delete), the contacts that
 * belong to it and its timeline (notes to add, edit, pin and delete; email threads to expand and
 * answer). All state lives in MutableState holders declared here and handed to the screen's parts
 * (CompanyDetailSaveBar, CompanyProfileStatusItem, CustomFieldItem, CustomFieldsItemContent,
 * CompanyDeleteButton, CompanyContactItemContent, CompanyNoteAndActivityItem, FsCardActivityContent,
 * ActivityNoteDeleteButton), which read and write them; the helpers below do their network work.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.CompanyActivity
import ch.forwardslash.android.data.CompanyActivityResult
import ch.forwardslash.android.data.CompanyCustomField
import ch.forwardslash.android.data.CompanyProfile
import ch.forwardslash.android.data.CompanyProfileResult
import ch.forwardslash.android.data.CompanyStatusOption
import ch.forwardslash.android.data.ContactPageResult
import ch.forwardslash.android.data.CrmCompany
import ch.forwardslash.android.data.CrmContact
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.InboxEmailMessage
import ch.forwardslash.android.data.parseCompanyActivities
import ch.forwardslash.android.data.parseCompanyProfile
import ch.forwardslash.android.data.parseContactPage
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Loads one company's profile and its contacts in a single effect keyed on a reload counter, and
 * loads its timeline through loadActivities, which pages with a cursor. Every write follows the
 * same path: set a saving flag, send the request on Dispatchers.IO, clear the flag, then either
 * call onSessionExpired on 401, show the server message, or refresh. Profile writes refresh by
 * incrementing profileReload, and timeline writes refresh by calling loadActivities with no
 * cursor. A generation counter makes sure that only the newest timeline load writes its result.
 * All state is remembered under company.id, so opening another company starts with fresh drafts,
 * errors and idempotency keys.
 */
@Composable
fun CompanyDetailScreen(
    api: ForwardslashApi,
    company: CrmCompany,
    onSessionExpired: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    viewerRole: String = "",
    backLabel: String = "Back to companies",
    onOpenContact: (CrmContact) -> Unit = {},
) {
    // Requests are launched in this scope, not inside the effects, so they keep running after
    // their effect restarts but end when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // A shorthand for mutableStateOf, so the declarations below stay on one line each.
    fun <T> state(value: T) = mutableStateOf(value)
    // Every holder below is keyed on company.id, so switching company discards the loaded data,
    // drafts and keys of the previous one.
    val profile = remember(company.id) { state<CompanyProfile?>(null) }
    val profileError = remember(company.id) { state<String?>(null) }
    // A counter whose only role is to restart the profile effect; incrementing it reloads both the
    // profile and the contacts.
    val profileReload = remember(company.id) { state(0) }
    val contacts = remember(company.id) { state<List<CrmContact>>(emptyList()) }
    val contactsError = remember(company.id) { state<String?>(null) }
    // Edit form
    val showingEdit = remember(company.id) { state(false) }
    // The edit fields are seeded from the CrmCompany that was passed in, not from the loaded
    // profile.
    val editName = remember(company.id) { state(company.name.orEmpty()) }
    val editDomain = remember(company.id) { state(company.domain.orEmpty()) }
    val editUrl = remember(company.id) { state(company.url.orEmpty()) }
    val editDescription = remember(company.id) { state(company.description.orEmpty()) }
    // Renewed on every keystroke in the edit dialog, so a save after any change is sent as a new
    // request.
    val editKey = remember(company.id) { state(UUID.randomUUID().toString()) }
    val savingEdit = remember(company.id) { state(false) }
    val editError = remember(company.id) { state<String?>(null) }
    // Custom fields
    val editingCustomFields = remember(company.id) { state(false) }
    // Keyed by custom field id; an id that is absent means the field was not touched, and
    // saveCustomFields skips it.
    val customFieldDrafts = remember(company.id) { state<Map<String, Any?>>(emptyMap()) }
    val customFieldsSaving = remember(company.id) { state(false) }
    val customFieldsError = remember(company.id) { state<String?>(null) }
    // Delete
    val deletingCompany = remember(company.id) { state(false) }
    val companyDeleteAttempted = remember(company.id) { state(false) }
    val companyDeleteError = remember(company.id) { state<String?>(null) }
    // Kept across attempts until the company changes, so a repeated delete sends the same key.
    val companyDeleteKey = remember(company.id) { state(UUID.randomUUID().toString()) }
    // Timeline
    val noteDraft = remember(company.id) { state("") }
    // Renewed only after a successful save, so retrying a failed note resends the same key.
    val noteKey = remember(company.id) { state(UUID.randomUUID().toString()) }
    val noteError = remember(company.id) { state<String?>(null) }
    val noteSaving = remember(company.id) { state(false) }
    val notePinned = remember(company.id) { state(false) }
    val activitySearch = remember(company.id) { state("") }
    // "All" matches no branch in activityTypes, so it sends no type filter.
    val activityFilter = remember(company.id) { state("All") }
    val activities = remember(company.id) { state<List<CompanyActivity>>(emptyList()) }
    // The next page's cursor; null means there are no more pages and hides the load-more button.
    val activityCursor = remember(company.id) { state<String?>(null) }
    val activityLoading = remember(company.id) { state(false) }
    val activityError = remember(company.id) { state<String?>(null) }
    // Incremented by each loadActivities call. An answer is applied only if its number is still
    // the latest one.
    val activityGeneration = remember(company.id) { state(0) }
    val openActivityThread = remember(company.id) { state<String?>(null) }
    val activityThreadMessages = remember(company.id) { state<List<InboxEmailMessage>>(emptyList()) }
    val activityThreadError = remember(company.id) { state<String?>(null) }
    val activityThreadLoading = remember(company.id) { state(false) }
    val activityNoteDraft = remember(company.id) { state("") }
    // The timeline item whose note is being edited; null means no note is in edit mode.
    val editingActivityNote = remember(company.id) { state<CompanyActivity?>(null) }
    val activityNoteSaving = remember(company.id) { state(false) }
    val activityNoteMutationError = remember(company.id) { state<String?>(null) }
    // When this is non-null, the delete confirmation dialog below is shown for that activity.
    val confirmingActivityNoteDelete = remember(company.id) { state<CompanyActivity?>(null) }

    // Restarts when the api, the company or profileReload changes. The profile is fetched first
    // and the contacts second. The effect does not return after onSessionExpired, so parsing and
    // the contacts fetch still run on 401.
    LaunchedEffect(api, company.id, profileReload.value) {
        val response = withContext(Dispatchers.IO) { fetchCompanyProfile(api, company) }
        if (response.status == 401) onSessionExpired()
        // On Failed the previous profile is kept, so already loaded data stays on screen under the
        // error banner.
        when (val parsed = parseCompanyProfile(response)) {
            is CompanyProfileResult.Ready -> { profile.value = parsed.profile; profileError.value = null }
            is CompanyProfileResult.Failed -> profileError.value = parsed.message
        }
        // Passes null as the cursor and stores only this one page's contacts; no further pages are
        // requested.
        val page = withContext(Dispatchers.IO) { fetchCompanyContacts(api, null, company) }
        when (val parsed = parseContactPage(page)) {
            is ContactPageResult.Ready -> { contacts.value = parsed.page.contacts; contactsError.value = null }
            is ContactPageResult.Failed -> contactsError.value = parsed.message
        }
    }
    // Restarts on each change of filter or search text. The launched load is not tied to this
    // effect, so an older request can still finish, and the generation check discards its answer.
    LaunchedEffect(api, company.id, activityFilter.value, activitySearch.value) {
        loadActivities(scope, activityLoading, activityGeneration, onSessionExpired, activityError, activityFilter,
            api, company, activitySearch, activities, activityCursor, null, false)
    }

    LazyColumn(modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            TextButton(onClick = onClose) { Text(backLabel) }
            // Prefers the name field from the loaded profile and falls back to the company's
            // displayName before the profile arrives.
            Text(profile.value?.fields?.get("name") ?: company.displayName, style = MaterialTheme.typography.headlineMedium)
        }
        profileError.value?.let { item { FsBanner(it, true) } }
        profile.value?.let { loaded ->
            item {
                FsCard {
                    // Only keys present in the profile are shown, always in this fixed order.
                    listOf("domain" to "Domain", "url" to "Website", "description" to "Description", "ownerName" to "Owner")
                        .forEach { (key, label) -> loaded.fields[key]?.let { FsLabeledValue(label, it) } }
                    // Counts are labelled with their raw key.
                    loaded.counts.forEach { (key, count) -> FsLabeledValue(key, "$count") }
                }
                TextButton(onClick = { showingEdit.value = true; editError.value = null }, content = CompanyDetailScreenComposableSingletons.lambda15)
            }
            // The part is built and then invoked with the item scope as its receiver.
            item { CompanyProfileStatusItem(api, company, onSessionExpired, profileReload, profile)(this) }
            // Each custom field group gets its own list item.
            loaded.customFields.forEach { (group, fields) ->
                item { CustomFieldItem(group, fields, editingCustomFields, viewerRole, customFieldDrafts, customFieldsSaving)(this) }
            }
            // The shared save and cancel controls appear only when there is at least one group.
            if (loaded.customFields.isNotEmpty()) item {
                CustomFieldsItemContent(customFieldsError, customFieldDrafts, profile, editingCustomFields, customFieldsSaving,
                    scope, api, company, onSessionExpired, profileReload, viewerRole)
            }
        }
        item {
            // The delete button gets onClose, so a successful delete can leave the screen.
            CompanyDeleteButton(deletingCompany, companyDeleteAttempted, companyDeleteError, companyDeleteKey, scope, api, company, onSessionExpired, onClose)()
            companyDeleteError.value?.let { FsBanner(it, true) }
        }
        item { Text("Contacts", style = MaterialTheme.typography.titleLarge) }
        contactsError.value?.let { item { FsBanner(it, true) } }
        // The "contact:" and "activity:" prefixes keep ids from the two lists from clashing as
        // keys in the same LazyColumn.
        items(contacts.value.size, key = { "contact:${contacts.value[it].id}" }) { CompanyContactItemContent(contacts.value, onOpenContact)(this, it) }
        item {
            CompanyNoteAndActivityItem(noteDraft, noteKey, noteError, activitySearch, noteSaving, notePinned, scope, api, company,
                onSessionExpired, activityLoading, activityGeneration, activityError, activityFilter, activities, activityCursor)(this)
        }
        // This button appears only while a timeline load has failed.
        if (activityError.value != null) item {
            with(ActivityLoadMoreButton(activityLoading, activityGeneration, scope, activityError, activityFilter, api, company,
                activitySearch, onSessionExpired, activities, activityCursor)) { invoke() }
        }
        activityNoteMutationError.value?.let { item { FsBanner(it, true) } }
        items(activities.value, key = { "activity:${it.id}" }) { activity ->
            FsCard {
                // The meta line joins the non-null parts with " · ". For example, type "call",
                // direction "out" and no occurredAt give "call · out".
                FsCardActivityContent(activity.summary, activity.body, activity,
                    listOfNotNull(activity.type, activity.direction, activity.occurredAt).joinToString(" · "),
                    openActivityThread, activityThreadMessages, activityThreadError, activityThreadLoading, scope, api,
                    onSessionExpired, activityNoteDraft, editingActivityNote, activityNoteSaving, activityNoteMutationError,
                    activityLoading, activityGeneration, activityError, activityFilter, company, activitySearch, activities,
                    activityCursor, confirmingActivityNoteDelete)
            }
        }
        // Shown only while the last page reported a next cursor.
        if (activityCursor.value != null) item {
            LoadMoreActivityButton(activityLoading, activityGeneration, scope, activityError, activityFilter, api, company,
                activitySearch, onSessionExpired, activities, activityCursor)
        }
    }

    if (showingEdit.value) {
        // Tapping outside or pressing back is ignored while a save is running, so the dialog
        // cannot close mid-request.
        AlertDialog(
            onDismissRequest = { if (!savingEdit.value) showingEdit.value = false },
            title = CompanyDetailScreenComposableSingletons.lambda5,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // All four fields share one editKey, so an edit to any of them renews it.
                    listOf(editName to "Name", editDomain to "Domain", editUrl to "Website", editDescription to "Description").forEach { (field, label) ->
                        OutlinedTextField(field.value, { field.value = it; editKey.value = UUID.randomUUID().toString() }, Modifier.fillMaxWidth(),
                            enabled = !savingEdit.value, label = { Text(label) })
                    }
                    editError.value?.let { FsBanner(it, true) }
                }
            },
            confirmButton = {
                CompanyDetailSaveBar(company, savingEdit, editError, editName, editDomain, editUrl, editDescription, scope, api,
                    editKey, onSessionExpired, showingEdit, profileReload)
            },
            dismissButton = { TextButton(onClick = { showingEdit.value = false }, enabled = !savingEdit.value, content = CompanyDetailScreenComposableSingletons.lambda6) },
        )
    }
    // The confirmation appears whenever an activity is waiting to be deleted; dismissing it only
    // clears that holder.
    confirmingActivityNoteDelete.value?.let { activity ->
        AlertDialog(
            onDismissRequest = { confirmingActivityNoteDelete.value = null },
            title = { Text("Delete activity") },
            text = { Text("Delete this timeline item?") },
            confirmButton = {
                ActivityNoteDeleteButton(activityNoteSaving, activityNoteMutationError, scope, api, onSessionExpired,
                    confirmingActivityNoteDelete, activityLoading, activityGeneration, activityError, activityFilter, company,
                    activitySearch, activities, activityCursor, activity)()
            },
            dismissButton = { TextButton(onClick = { confirmingActivityNoteDelete.value = null }, content = CompanyDetailScreenComposableSingletons.lambda24) },
        )
    }
}

/** The activity types behind each timeline filter chip; All sends none. */
private fun activityTypes(filter: String): List<String>? = when (filter) {
    "Important" -> listOf("call", "meeting", "email")
    "Conversations" -> listOf("email", "sms", "call")
    "Notes" -> listOf("note")
    else -> null
}

/**
 * Loads a page of the timeline for the current filter and search; a newer load makes an older
 * one's answer stale. With append the page is added to the list, else it replaces it.
 */
internal fun loadActivities(
    scope: CoroutineScope,
    activityLoading: MutableState<Boolean>,
    activityGeneration: MutableState<Int>,
    onSessionExpired: () -> Unit,
    activityError: MutableState<String?>,
    activityFilter: MutableState<String>,
    api: ForwardslashApi,
    company: CrmCompany,
    activitySearch: MutableState<String>,
    activities: MutableState<List<CompanyActivity>>,
    activityCursor: MutableState<String?>,
    cursor: String?,
    append: Boolean,
) {
    // The number is taken before launching and compared again after the response. For example, if
    // load A takes 3 and a search change starts load B with 4, A's answer arrives with 3 ≠ 4 and
    // is dropped.
    val generation = ++activityGeneration.value
    activityLoading.value = true
    // Clearing the error hides the retry button while this load runs.
    activityError.value = null
    scope.launch {
        val response = withContext(Dispatchers.IO) {
            // orEmpty turns the null from "All" into an empty type list. The search holder itself
            // is passed, not a copy of its text.
            fetchCompanyActivities(api, company, cursor, activityTypes(activityFilter.value).orEmpty(), activitySearch)
        }
        // A stale load returns before touching activityLoading, so only the newest load clears the
        // spinner.
        if (generation != activityGeneration.value) return@launch
        // No return follows onSessionExpired, so the 401 response is still parsed and its failure
        // message stored.
        if (response.status == 401) onSessionExpired()
        when (val parsed = parseCompanyActivities(response)) {
            is CompanyActivityResult.Ready -> {
                // Appending adds the new page after the current items; otherwise the page replaces
                // the list. For example, 20 items plus a page of 10 give 30.
                activities.value = if (append) activities.value + parsed.page.items else parsed.page.items
                // The cursor is always replaced by the latest page's cursor, so a last page with
                // no next cursor hides load-more.
                activityCursor.value = parsed.page.nextCursor
            }
            is CompanyActivityResult.Failed -> activityError.value = parsed.message
        }
        // Reached on both Ready and Failed, but only by the newest load.
        activityLoading.value = false
    }
}

/** Saves the composer's note under its key, then clears the composer and reloads the timeline. */
internal suspend fun saveNote(
    api: ForwardslashApi,
    company: CrmCompany,
    scope: CoroutineScope,
    noteDraft: MutableState<String>,
    notePinned: MutableState<Boolean>,
    noteIdempotencyKey: MutableState<String>,
    noteSaving: MutableState<Boolean>,
    noteError: MutableState<String?>,
    activities: MutableState<List<CompanyActivity>>,
    activityCursor: MutableState<String?>,
    activityLoading: MutableState<Boolean>,
    activityError: MutableState<String?>,
    activitySearch: MutableState<String>,
    activityFilter: MutableState<String>,
    activityGeneration: MutableState<Int>,
    onSessionExpired: () -> Unit,
) {
    // Runs in the caller's coroutine and only clears noteSaving; setting it before the call is the
    // caller's job.
    val response = withContext(Dispatchers.IO) { api.createCompanyNote(company.id, noteDraft.value, notePinned.value, noteIdempotencyKey.value) }
    noteSaving.value = false
    when {
        response.status == 401 -> onSessionExpired()
        response.isSuccess -> {
            noteDraft.value = ""
            notePinned.value = false
            // The draft, the pin and the key are reset only on success, so a failed save keeps the
            // text and retries with the same key.
            noteIdempotencyKey.value = UUID.randomUUID().toString()
            // Reloads from the first page, replacing whatever pages were loaded before.
            loadActivities(scope, activityLoading, activityGeneration, onSessionExpired, activityError, activityFilter,
                api, company, activitySearch, activities, activityCursor, null, false)
        }
        else -> noteError.value = response.message ?: "The note could not be saved."
    }
}

/** Changes a note's text or pin, then leaves edit mode and reloads the timeline. */
internal fun mutateActivityNote(
    scope: CoroutineScope,
    activityNoteSaving: MutableState<Boolean>,
    activityNoteMutationError: MutableState<String?>,
    onSessionExpired: () -> Unit,
    api: ForwardslashApi,
    editingActivityNote: MutableState<CompanyActivity?>,
    activityLoading: MutableState<Boolean>,
    activityGeneration: MutableState<Int>,
    activityError: MutableState<String?>,
    activityFilter: MutableState<String>,
    company: CrmCompany,
    activitySearch: MutableState<String>,
    activities: MutableState<List<CompanyActivity>>,
    activityCursor: MutableState<String?>,
    activity: CompanyActivity,
    body: String? = null,
    pinned: Boolean? = null,
) = activityNoteWrite(scope, activityNoteSaving, activityNoteMutationError, onSessionExpired, {
    // The body falls back first to the activity's body, then to its summary, then to "". This lets
    // a pin-only change with body null resend the existing text. A null pinned is passed through
    // as is.
    updateActivityNote(api, activity, body ?: activity.body ?: activity.summary.orEmpty(), pinned)
}) {
    // Edit mode closes only on success; on failure the editor stays open with the error banner.
    editingActivityNote.value = null
    loadActivities(scope, activityLoading, activityGeneration, onSessionExpired, activityError, activityFilter,
        api, company, activitySearch, activities, activityCursor, null, false)
}

/** Deletes the note awaiting confirmation, then closes the confirmation and reloads the timeline. */
internal fun removeActivityNote(
    scope: CoroutineScope,
    activityNoteSaving: MutableState<Boolean>,
    activityNoteMutationError: MutableState<String?>,
    onSessionExpired: () -> Unit,
    api: ForwardslashApi,
    confirmingActivityNoteDelete: MutableState<CompanyActivity?>,
    activityLoading: MutableState<Boolean>,
    activityGeneration: MutableState<Int>,
    activityError: MutableState<String?>,
    activityFilter: MutableState<String>,
    company: CrmCompany,
    activitySearch: MutableState<String>,
    activities: MutableState<List<CompanyActivity>>,
    activityCursor: MutableState<String?>,
    activity: CompanyActivity,
) = activityNoteWrite(scope, activityNoteSaving, activityNoteMutationError, onSessionExpired, { api.deleteCompanyNote(activity.id) }) {
    // Clearing the holder closes the confirmation dialog. On failure it stays set, so the dialog
    // remains open.
    confirmingActivityNoteDelete.value = null
    loadActivities(scope, activityLoading, activityGeneration, onSessionExpired, activityError, activityFilter,
        api, company, activitySearch, activities, activityCursor, null, false)
}

/**
 * Carries the shared flow of the note edit and delete helpers: set the flag, send the request on
 * Dispatchers.IO, clear the flag, then run onDone only on success.
 */
private fun activityNoteWrite(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    error: MutableState<String?>,
    onSessionExpired: () -> Unit,
    request: suspend () -> ApiResponse,
    onDone: () -> Unit,
) {
    saving.value = true
    error.value = null
    scope.launch {
        val response = withContext(Dispatchers.IO) { request() }
        // Cleared before the branch so that every outcome re-enables the controls.
        saving.value = false
        when {
            response.status == 401 -> onSessionExpired()
            response.isSuccess -> onDone()
            else -> error.value = response.message ?: "The note could not be changed."
        }
    }
}

/**
 * Builds a SaveActivityNote with these holders and invokes it at once.
 */
internal fun saveActivityNote(
    activity: CompanyActivity, activityNoteDraft: MutableState<String>, scope: CoroutineScope,
    activityNoteSaving: MutableState<Boolean>, activityNoteMutationError: MutableState<String?>, onSessionExpired: () -> Unit,
    api: ForwardslashApi, editingActivityNote: MutableState<CompanyActivity?>, activityLoading: MutableState<Boolean>,
    activityGeneration: MutableState<Int>, activityError: MutableState<String?>, activityFilter: MutableState<String>,
    company: CrmCompany, activitySearch: MutableState<String>, activities: MutableState<List<CompanyActivity>>,
    activityCursor: MutableState<String?>,
) = SaveActivityNote(activity, activityNoteDraft, scope, activityNoteSaving, activityNoteMutationError, onSessionExpired, api,
    editingActivityNote, activityLoading, activityGeneration, activityError, activityFilter, company, activitySearch, activities,
    activityCursor)()

/**
 * Forwards to togglePinnedActivityNote, with the activity moved to the last argument.
 */
internal fun toggleActivityNotePinned(
    activity: CompanyActivity, scope: CoroutineScope, activityNoteSaving: MutableState<Boolean>,
    activityNoteMutationError: MutableState<String?>, onSessionExpired: () -> Unit, api: ForwardslashApi,
    editingActivityNote: MutableState<CompanyActivity?>, activityLoading: MutableState<Boolean>,
    activityGeneration: MutableState<Int>, activityError: MutableState<String?>, activityFilter: MutableState<String>,
    company: CrmCompany, activitySearch: MutableState<String>, activities: MutableState<List<CompanyActivity>>,
    activityCursor: MutableState<String?>,
) = togglePinnedActivityNote(scope, activityNoteSaving, activityNoteMutationError, onSessionExpired, api, editingActivityNote,
    activityLoading, activityGeneration, activityError, activityFilter, company, activitySearch, activities, activityCursor, activity)

/**
 * Builds a ToggleActivityThread from these holders and invokes it at once.
 */
internal fun toggleActivityThread(
    activity: CompanyActivity, scope: CoroutineScope, openActivityThread: MutableState<String?>,
    activityThreadMessages: MutableState<List<InboxEmailMessage>>, activityThreadError: MutableState<String?>,
    activityThreadLoading: MutableState<Boolean>, onSessionExpired: () -> Unit, api: ForwardslashApi,
) = ToggleActivityThread(activity, scope, openActivityThread, activityThreadMessages, activityThreadError,
    activityThreadLoading, onSessionExpired, api)()

/**
 * Plain getters and setters over the holders, with no logic beyond reading or assigning the value.
 */
internal fun readActivityNoteDraft(state: MutableState<String>) = state.value
internal fun setActivityNoteDraft(state: MutableState<String>, value: String) { state.value = value }
internal fun readActivityError(state: MutableState<String?>) = state.value
internal fun readActivities(state: MutableState<List<CompanyActivity>>) = state.value
internal fun readActivityCursor(state: MutableState<String?>) = state.value
internal fun readActivityLoading(state: MutableState<Boolean>) = state.value
internal fun readOpenActivityThread(state: MutableState<String?>) = state.value
internal fun setOpenActivityThread(state: MutableState<String?>, value: String?) { state.value = value }
internal fun setActivityThreadMessages(state: MutableState<List<InboxEmailMessage>>, value: List<InboxEmailMessage>) { state.value = value }
internal fun setActivityThreadError(state: MutableState<String?>, value: String?) { state.value = value }
internal fun setActivityThreadLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/** Sends only the custom field values that differ from the loaded profile, then reloads it. */
internal fun saveCustomFields(
    scope: CoroutineScope,
    profile: MutableState<CompanyProfile?>,
    customFieldDrafts: MutableState<Map<String, Any?>>,
    editingCustomFields: MutableState<Boolean>,
    customFieldsSaving: MutableState<Boolean>,
    customFieldsError: MutableState<String?>,
    onSessionExpired: () -> Unit,
    api: ForwardslashApi,
    company: CrmCompany,
    profileReload: MutableState<Int>,
) {
    // All groups are flattened into one list, so field ids are matched across groups.
    val fields = profile.value?.customFields?.values?.flatten().orEmpty()
    // Values are compared by their toString form. For example, a draft of 5 against a stored "5"
    // counts as unchanged, and draft ids not found in the profile are ignored.
    val changed = fields.filter { customFieldDrafts.value.containsKey(it.id) && customFieldDrafts.value[it.id].toString() != it.value.toString() }
        .map { it.id to customFieldDrafts.value[it.id] }
    // When nothing changed, edit mode closes and no request is sent.
    if (changed.isEmpty()) { editingCustomFields.value = false; return }
    customFieldsSaving.value = true
    customFieldsError.value = null
    scope.launch {
        val response = withContext(Dispatchers.IO) { api.updateCompanyCustomFields(company.id, changed) }
        customFieldsSaving.value = false
        when {
            response.status == 401 -> onSessionExpired()
            // A successful save leaves edit mode and reloads the profile through the counter.
            response.isSuccess -> { editingCustomFields.value = false; profileReload.value++ }
            else -> customFieldsError.value = response.message ?: "The custom fields could not be saved."
        }
    }
}

@Composable
internal fun FieldHeadline(field: CompanyCustomField) = Text(field.name)

@Composable
internal fun FieldSupporting(field: CompanyCustomField) = Text(customFieldText(field.value))

/**
 * Required fields get a trailing " *", so a required "Budget" reads "Budget *".
 */
@Composable
internal fun TextFieldLabel(field: CompanyCustomField) = Text(field.name + if (field.required) " *" else "")

/**
 * An empty or blank value shows "Select…".
 */
internal fun choiceLabel(field: CompanyCustomField, value: Any?): String = customFieldText(value).ifBlank { "Select…" }

/**
 * Lists and JSONArrays are joined with ", ", so ["a", "b"] gives "a, b". Null gives an empty
 * string.
 */
private fun customFieldText(value: Any?): String = when (value) {
    null -> ""
    is List<*> -> value.joinToString(", ")
    is org.json.JSONArray -> (0 until value.length()).joinToString(", ") { value.optString(it) }
    else -> value.toString()
}

/** Lets the user pick one of the workspace's company statuses and saves the choice. */
@Composable
internal fun CompanyStatusEditor(
    api: ForwardslashApi,
    companyId: String,
    statusId: String?,
    onSessionExpired: () -> Unit,
    onChanged: () -> Unit,
) {
    // These holders are remembered without a key, so they persist for as long as this editor stays
    // in composition.
    val scope = rememberCoroutineScope()
    val statuses = remember { mutableStateOf<List<CompanyStatusOption>>(emptyList()) }
    val open = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // The statuses are loaded once for each api instance.
    LaunchedEffect(api) { loadStatusesInto(api, statuses, error) }
    Column {
        Text("Status", style = MaterialTheme.typography.titleMedium)
        Box {
            // The button stays disabled until the statuses have loaded and while a change is being
            // saved.
            TextButton(onClick = { open.value = true }, enabled = !saving.value && statuses.value.isNotEmpty()) {
                // Shows the matching label, then the raw status id if no option matches, then "No
                // status" when there is no id.
                Text(statuses.value.firstOrNull { it.id == statusId }?.label ?: statusId ?: "No status")
            }
            DropdownMenu(open.value, { open.value = false }) {
                statuses.value.forEach { option ->
                    DropdownMenuItem(text = { Text(option.label) }, onClick = {
                        open.value = false
                        if (option.id == statusId) return@DropdownMenuItem
                        saving.value = true
                        error.value = null
                        scope.launch {
                            // Each pick sends a new random key, so every pick is a separate
                            // request.
                            val response = withContext(Dispatchers.IO) { api.updateCompanyStatus(companyId, option.id, UUID.randomUUID().toString()) }
                            saving.value = false
                            when {
                                response.status == 401 -> onSessionExpired()
                                // statusId is never updated here. The shown status changes only
                                // when the caller passes a new one after onChanged.
                                response.isSuccess -> onChanged()
                                else -> error.value = response.message ?: "The company status could not be changed."
                            }
                        }
                    })
                }
            }
        }
        // A failed change leaves the status as it was and shows the server's message below the
        // button.
        error.value?.let { FsBanner(it, true) }
    }
}
