/*
 * Shows one CRM contact and lets the user edit, deduplicate or delete it through a
 * ForwardslashApi, with the allowed status changes kept in two lookup tables at the end. The
 * screen loads the contact's profile and lays out a header, a status card and action buttons, and
 * opens at most one of three dialogs at a time. Every dialog and every pending network result is
 * checked against a revision counter, a mount flag and the canMutate callback before it changes
 * state. So a result from a dialog that was replaced, a screen that went away or a blocked channel
 * is dropped.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.parseContactConsent
import ch.forwardslash.android.data.matchesContactActivity
import ch.forwardslash.android.data.ContactActivity
import ch.forwardslash.android.data.ContactCampaign
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ch.forwardslash.android.data.CompanyCustomField
import ch.forwardslash.android.data.ContactChannel
import ch.forwardslash.android.data.ContactConsentEvent
import ch.forwardslash.android.data.ContactOpportunity
import ch.forwardslash.android.data.ContactProfile
import ch.forwardslash.android.data.ContactProfileResult
import ch.forwardslash.android.data.CrmContact
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.parseContactProfile
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Dialog and coroutine results pass through current() before they change anything, so both the
 * channelChangesBlocked flag and the canMutate callback can stop mutations; by default canMutate
 * only mirrors the flag.
 */
@Composable
fun ContactDetailScreen(
    api: ForwardslashApi,
    contact: CrmContact,
    backLabel: String = "Back to contacts",
    channelChangesBlocked: Boolean = false,
    onEdit: () -> Unit = {},
    onMessageClose: () -> Unit = {},
    canMutate: () -> Boolean = { !channelChangesBlocked },
    onSessionExpired: () -> Unit,
    message: String? = null,
    onClose: () -> Unit,
    onFieldChanged: (String) -> Unit = {},
    onProfileChanged: (String, String) -> Unit = { _, _ -> },
    onOpportunity: (ContactOpportunity) -> Unit = {},
    onOpenChannels: () -> Unit = {},
    onOpenPrivacy: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // All local state is keyed on contact.id, so opening another contact resets it, while a new
    // contact object with the same id keeps the present draft and flags.
    val profileState = remember(contact.id) { mutableStateOf<ContactProfile?>(null) }
    var profile by profileState
    val loadingState = remember(contact.id) { mutableStateOf(true) }
    var isLoading by loadingState
    val errorState = remember(contact.id) { mutableStateOf<String?>(null) }
    var error by errorState
    var confirmingDelete by remember(contact.id) { mutableStateOf(false) }
    var deleting by remember(contact.id) { mutableStateOf(false) }
    var findingDuplicates by remember(contact.id) { mutableStateOf(false) }
    var editing by remember(contact.id) { mutableStateOf(false) }
    var statusMenu by remember(contact.id) { mutableStateOf(false) }
    var isSaving by remember(contact.id) { mutableStateOf(false) }
    var editError by remember(contact.id) { mutableStateOf<String?>(null) }
    // Sent as contactKey on save and replaced after every draft change, so a repeated save of an
    // unchanged draft reuses the same key and an edited draft never does.
    var editKey by remember(contact.id) { mutableStateOf(UUID.randomUUID().toString()) }
    // The draft fields start from the contact, with null text read as empty and a null status read
    // as "Potential", the same default the save check uses.
    var fullName by remember(contact.id) { mutableStateOf(contact.name.orEmpty()) }
    var title by remember(contact.id) { mutableStateOf(contact.title.orEmpty()) }
    var firstName by remember(contact.id) { mutableStateOf(contact.firstName.orEmpty()) }
    var lastName by remember(contact.id) { mutableStateOf(contact.lastName.orEmpty()) }
    var associatedCompany by remember(contact.id) { mutableStateOf(contact.companyId.orEmpty()) }
    val statusState = remember(contact.id) { mutableStateOf(contact.status ?: "Potential") }
    var status by statusState
    // Held as a state object rather than a delegated var so the effects and helpers below can read
    // and write one shared holder.
    val parentMounted = remember(contact.id) { mutableStateOf(true) }
    // Bumped whenever a dialog opens or the screen goes away, so actions from stale dialogs are ignored.
    var parentRevision by remember(contact.id) { mutableStateOf(0L) }
    // Coroutines started here are tied to this composition, so saves, deletes and loads in flight
    // are cancelled when the screen leaves.
    val scope = rememberCoroutineScope()
    // Keeps current() on the newest canMutate lambda even when it is called from an older click
    // handler or a coroutine that started earlier.
    val currentCanMutate by rememberUpdatedState(canMutate)
    // On dispose, clearing the mount flag and bumping the revision makes every guard below return
    // false for work that finishes late.
    DisposableEffect(contact.id) {
        parentMounted.value = true
        onDispose {
            parentMounted.value = false
            parentRevision += 1
        }
    }
    // When changes become blocked, every open dialog and the status menu close, and the revision
    // bump makes results already in flight fail their guards. Turning the block off reopens
    // nothing.
    LaunchedEffect(channelChangesBlocked) {
        if (channelChangesBlocked) {
            parentRevision += 1
            editing = false
            statusMenu = false
            confirmingDelete = false
            findingDuplicates = false
        }
    }

    // Base guard shared by every mutation: the screen must still be mounted and the caller must
    // still allow changes.
    fun current(): Boolean = parentMounted.value && currentCanMutate()

    // Passes only for the delete dialog that opened at revision instance, while that dialog is
    // still shown and the base guard holds; for example, opening Edit bumps the revision from 3 to
    // 4, so a delete confirmed at 3 is ignored.
    fun deleteCurrent(instance: Long): Boolean = instance == parentRevision && confirmingDelete && current()

    // Same check as deleteCurrent, but for the edit dialog.
    fun editCurrent(instance: Long): Boolean = instance == parentRevision && editing && current()

    // Clears the old error but keeps the last profile, so a reload failure leaves the old details
    // visible under a banner. An expired session only calls onSessionExpired and sets no error
    // message.
    fun load() = loadProfile(scope, onSessionExpired, loadingState, errorState, api, contact, profileState)
    // Loads once per api and contact pair; Retry and Reload call the same load().
    LaunchedEffect(api, contact.id) { load() }
    Column(modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        TextButton(onClick = onClose) { Text(backLabel) }
        // The header follows the draft name as it is typed and falls back to displayName when the
        // draft is blank.
        Text(
            fullName.ifBlank { contact.displayName },
            style = MaterialTheme.typography.headlineMedium,
        )
        FsCard {
            Text(status)
            if (title.isNotBlank()) Text(title)
            // The summary is based on the draft status. A contact with no id is treated as a new
            // one.
            Text(
                contactStatusTransitionSummary(status, contact.id != null),
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            )
        }
        // Edit opens the same form as "Edit contact"; Dismiss closes the caller's message and the screen's own.
        TextButton(onClick = { onEdit(); if (current()) { parentRevision += 1; editing = true; editError = null } }) { Text("Edit") }
        TextButton(onClick = { onMessageClose(); error = null }) { Text("Dismiss") }
        when {
            // A spinner appears only before any profile exists. During a reload the old profile
            // stays on screen, because the profile branch is used whenever a profile is present.
            isLoading && profile == null -> FsLoadingSkeleton("Loading contact details")
            error != null && profile == null -> {
                FsBanner(error ?: "Contact details could not be loaded.", true)
                TextButton(onClick = ::load) { Text("Retry") }
            }
            // The sections get ::current and ::load, so they use the same mutation guard and can
            // refresh this screen after their own changes.
            profile != null -> ContactProfileSections(
                profile!!,
                api,
                contact.id,
                message.orEmpty(),
                channelChangesBlocked,
                ::current,
                onSessionExpired,
                ::load,
                onFieldChanged,
                onProfileChanged,
                onOpportunity,
                Modifier.weight(1f),
            )
            else -> {}
        }
        // Shows errors that arrive while a profile is present, such as a failed reload or a failed
        // delete.
        if (error != null && profile != null) FsBanner(error ?: "Contact details could not be refreshed.", true)
        if (!isLoading && profile != null) TextButton(onClick = ::load) { Text("Reload") }
        if (channelChangesBlocked) {
            FsBanner("An original channel or Privacy request, draft or affected-source read remains held. Review its original workflow before changing this contact.")
        }
        TextButton(onClick = onOpenChannels, content = ContactChannelsButtonLabel)
        TextButton(onClick = onOpenPrivacy, content = ContactPrivacyButtonLabel)
        // The three dialog openers each bump the revision before setting their flag, so any dialog
        // already open loses its guard.
        TextButton(
            onClick = {
                if (current()) {
                    parentRevision += 1
                    editing = true
                    editError = null
                }
            },
            enabled = !isSaving && !channelChangesBlocked,
        ) { Text("Edit contact") }
        TextButton(
            onClick = {
                if (current()) {
                    parentRevision += 1
                    findingDuplicates = true
                }
            },
            enabled = !isLoading && !channelChangesBlocked,
        ) { Text("Duplicates") }
        TextButton(
            onClick = {
                if (current()) {
                    parentRevision += 1
                    confirmingDelete = true
                }
            },
            enabled = !deleting && !channelChangesBlocked,
        ) { Text("Delete contact") }
    }
    // Keeps parentRevision from when this dialog was last composed. The sixth lambda is the guard
    // the dialog can call before it acts.
    if (findingDuplicates && !channelChangesBlocked) {
        val instance = parentRevision
        ContactDuplicateReviewDialog(
            api,
            contact,
            onSessionExpired,
            { findingDuplicates = false },
            { keptContactId -> if (keptContactId != contact.id) onClose() else load() },
            { instance == parentRevision && findingDuplicates && current() },
        )
    }
    // The captured revision ties the Save button and its coroutine to this opening of the dialog.
    if (editing && !channelChangesBlocked) {
        val instance = parentRevision
        AlertDialog(
            onDismissRequest = { if (!isSaving) editing = false },
            title = { Text("Edit contact") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        fullName,
                        {
                            // Input is cut to the field limit before trimming, and any change
                            // clears the error and makes a new editKey. The other fields follow
                            // the same pattern with their own limits.
                            fullName = it.take(300)
                            editError = null
                            editKey = UUID.randomUUID().toString()
                        },
                        Modifier.fillMaxWidth(),
                        label = { Text("Full name") },
                        enabled = !isSaving,
                        singleLine = true,
                    )
                    OutlinedTextField(
                        firstName,
                        {
                            firstName = it.take(150)
                            editError = null
                            editKey = UUID.randomUUID().toString()
                        },
                        Modifier.fillMaxWidth(),
                        label = { Text("First name") },
                        enabled = !isSaving,
                        singleLine = true,
                    )
                    OutlinedTextField(
                        lastName,
                        {
                            lastName = it.take(150)
                            editError = null
                            editKey = UUID.randomUUID().toString()
                        },
                        Modifier.fillMaxWidth(),
                        label = { Text("Last name") },
                        enabled = !isSaving,
                        singleLine = true,
                    )
                    OutlinedTextField(
                        title,
                        {
                            title = it.take(200)
                            editError = null
                            editKey = UUID.randomUUID().toString()
                        },
                        Modifier.fillMaxWidth(),
                        label = { Text("Title") },
                        enabled = !isSaving,
                        singleLine = true,
                    )
                    OutlinedTextField(
                        associatedCompany,
                        {
                            associatedCompany = it.take(200)
                            editError = null
                            editKey = UUID.randomUUID().toString()
                        },
                        Modifier.fillMaxWidth(),
                        label = { Text("Associated company") },
                        enabled = !isSaving,
                        singleLine = true,
                    )
                    Box {
                        TextButton(onClick = { statusMenu = true }, enabled = !isSaving) { ContactDetailStatusLabel(statusState)(this) }
                        DropdownMenu(statusMenu, { statusMenu = false }) {
                            // The menu lists every known status, even ones the current status
                            // can't move to, and invalid choices are rejected when Save is
                            // pressed.
                            contactStatuses.forEach { catalogStatus ->
                                DropdownMenuItem(
                                    text = { Text(catalogStatus) },
                                    onClick = {
                                        status = catalogStatus
                                        statusMenu = false
                                        editError = null
                                        editKey = UUID.randomUUID().toString()
                                    },
                                )
                            }
                        }
                    }
                    Text(
                        "Email, phone and communication consent are not changed here.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    editError?.let { FsBanner(it, true) }
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        if (!editCurrent(instance) || isSaving) return@Button
                        val trimmedName = fullName.trim()
                        val trimmedTitle = title.trim()
                        val trimmedFirst = firstName.trim()
                        val trimmedLast = lastName.trim()
                        val trimmedCompany = associatedCompany.trim()
                        val savedStatus = contact.status ?: "Potential"
                        if (
                            trimmedName.length !in 1..300 ||
                            trimmedFirst.length > 150 ||
                            trimmedLast.length > 150 ||
                            trimmedTitle.length > 200 ||
                            trimmedCompany.length > 200 ||
                            status !in contactStatuses ||
                            if (contact.id == null) {
                                // A contact with no id can only be created as Potential or Do not
                                // contact.
                                status !in setOf("Potential", "Do not contact")
                            } else {
                                status != savedStatus && status !in contactStatusTransitionTargets(savedStatus)
                            }
                        ) {
                            editError = "Review name, names, title, company and status."
                            return@Button
                        }
                        isSaving = true
                        editError = null
                        val key = editKey
                        scope.launch {
                            try {
                                // The edited fields go out with the draft's key; a 409 reads as a conflict.
                                contactCall { api.updateContact(contact.id, trimmedName, trimmedTitle, key, status, trimmedFirst, trimmedLast, trimmedCompany) }
                                // Closes and reloads only if this dialog is still the current one;
                                // otherwise the result is left alone.
                                if (!editCurrent(instance)) return@launch
                                editing = false
                                load()
                            } catch (expired: SessionExpiredException) {
                                onSessionExpired()
                            } catch (conflict: ContactRevisionConflict) {
                                // A conflict keeps all draft fields and the editKey, so the user
                                // can check the draft and try again.
                                if (editCurrent(instance)) editError = "Contact changed elsewhere. Your draft is preserved for review."
                            } catch (_: ApiClientException) {
                                if (editCurrent(instance)) editError = "Contact could not be saved. No partial change should be assumed."
                            } finally {
                                // Runs on success, on failure and on cancellation, so the Save
                                // button never stays locked.
                                isSaving = false
                            }
                        }
                    },
                    enabled = editCurrent(instance) && !isSaving,
                ) { Text("Save") }
            },
            dismissButton = { TextButton(enabled = !isSaving, onClick = { editing = false }) { Text("Cancel") } },
        )
    }
    if (confirmingDelete && !channelChangesBlocked) {
        val instance = parentRevision
        AlertDialog(
            onDismissRequest = { if (!deleting) confirmingDelete = false },
            title = { Text("Delete contact") },
            text = { Text("Delete ${contact.displayName}? This action may not be reversible.") },
            confirmButton = {
                Button(
                    onClick = {
                        if (deleteCurrent(instance)) {
                            // Set before launching, and the button's enabled check reads it, so a
                            // second delete can't start.
                            deleting = true
                            scope.launch {
                                try {
                                    contactCall { api.deleteContact(contact.id, UUID.randomUUID().toString()) }
                                    // After a successful delete, the screen closes only if this
                                    // confirmation is still current.
                                    if (deleteCurrent(instance)) {
                                        confirmingDelete = false
                                        onClose()
                                    }
                                } catch (expired: SessionExpiredException) {
                                    onSessionExpired()
                                } catch (_: ApiClientException) {
                                    if (deleteCurrent(instance)) {
                                        error = "Contact could not be deleted. Active records still include this contact."
                                    }
                                } finally {
                                    deleting = false
                                }
                            }
                        }
                    },
                    enabled = deleteCurrent(instance) && !deleting,
                ) { Text(if (deleting) "Deleting…" else "Delete") }
            },
            dismissButton = { TextButton(enabled = !deleting, onClick = { confirmingDelete = false }) { Text("Cancel") } },
        )
    }
}

/**
 * Serves as both the status picker's options and the set a saved status must belong to.
 */
private val contactStatuses = listOf(
    "Customer",
    "Do not contact",
    "Lead",
    "Potential",
    "Prospect",
)

/**
 * Statuses with no entry here, such as "Customer" and "Do not contact", have no manual
 * transitions.
 */
private val allowedContactStatusUpdates = mapOf(
    "Lead" to setOf("Customer", "Do not contact", "Potential", "Prospect"),
    "Potential" to setOf("Customer", "Do not contact", "Prospect"),
    "Prospect" to setOf("Customer", "Do not contact"),
)

/**
 * Unknown or unlisted statuses return an empty set instead of failing.
 */
fun contactStatusTransitionTargets(current: String): Set<String> =
    allowedContactStatusUpdates[current].orEmpty()

/**
 * The targets are sorted for display; for example, "Lead" gives "Allowed manual updates: Customer,
 * Do not contact, Potential, Prospect."
 */
fun contactStatusTransitionSummary(current: String, existing: Boolean): String {
    if (!existing) return "Creation allows Potential or Do not contact. Other statuses are system-derived."
    val targets = contactStatusTransitionTargets(current)
    return if (targets.isEmpty()) {
        "No manual status transition is available from this status."
    } else {
        "Allowed manual updates: ${targets.sorted().joinToString(", ")}."
    }
}

/*
 * Supports a contact detail screen that keeps all of its UI state in Compose MutableState holders
 * passed around as plain arguments. Small accessors read and write those holders. loadProfile
 * fetches the profile on the IO dispatcher and publishes the profile or an error message, while a
 * loading flag brackets the fetch. onMergeResolved decides after a merge whether to reload or
 * leave the screen. The three *Current checks combine the mutation token, a per-action busy flag
 * and the screen's active flag. ContactProfileSections renders the profile as a lazy list whose
 * filter and search state reset when the title changes.
 */
/**
 * Each accessor below reads or writes exactly one holder, and a write makes Compose recompose
 * whatever read that holder.
 */
private fun getProfile(state: MutableState<ContactProfile?>): ContactProfile? {
    return state.value
}

private fun isLoading(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getError(state: MutableState<String?>): String? {
    return state.value
}

private fun isDeleting(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setDeleting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isDeleteConfirmShown(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setDeleteConfirmShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isMerging(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setMerging(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun isSaving(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setSaving(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getEditName(state: MutableState<String>): String {
    return state.value
}

private fun getEditEmail(state: MutableState<String>): String {
    return state.value
}

private fun getEditPhone(state: MutableState<String>): String {
    return state.value
}

private fun getEditCompany(state: MutableState<String>): String {
    return state.value
}

private fun getEditRole(state: MutableState<String>): String {
    return state.value
}

private fun getEditNotes(state: MutableState<String>): String {
    return state.value
}

private fun isEditorShown(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setEditorShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isMergePickerShown(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setMergePickerShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getMergeQuery(state: MutableState<String>): String {
    return state.value
}

private fun getMergeTargetId(state: MutableState<String>): String {
    return state.value
}

private fun isScreenActive(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setScreenActive(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The stored token is compared with the token an action captured when it started, so a later
 * action's token marks earlier ones as stale.
 */
private fun getMutationToken(state: MutableState<Long>): Long {
    return state.value
}

private fun setMutationToken(state: MutableState<Long>, value: Long) {
    state.value = value
}

/**
 * This is true only when the screen is flagged active and the latest canMutate callback agrees.
 * Because of the short-circuit, the callback is never invoked while the screen is inactive.
 */
internal fun canChange(active: MutableState<Boolean>, canMutate: State<() -> Boolean>): Boolean {
    return isScreenActive(active) && canMutate.value()
}

internal fun loadProfile(
    scope: CoroutineScope,
    onSessionExpired: () -> Unit,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    api: ForwardslashApi,
    contact: CrmContact,
    profile: MutableState<ContactProfile?>,
) {
    // The coroutine runs in the caller's scope, so it stops with that scope.
    scope.launch {
        setLoading(loading, true)
        // Clearing the old message first means a retry does not keep showing the previous failure
        // while it loads.
        error.value = null
        // The blocking request runs on the IO dispatcher, and the rest of the block resumes on the
        // scope's own dispatcher before touching state.
        val response = withContext(Dispatchers.IO) { api.contactDetail(contact.id) }
        // An expired session is handed to the caller instead of being shown as an error
        if (response.status == 401) {
            onSessionExpired()
            // The flag has to be cleared before the early return, or the screen would stay in its
            // loading state after the session callback.
            setLoading(loading, false)
            return@launch
        }
        // A Failed result only sets the message, so any profile loaded earlier stays in place
        // beside the error.
        when (val result = parseContactProfile(response)) {
            is ContactProfileResult.Ready -> profile.value = result.profile
            is ContactProfileResult.Failed -> error.value = result.message
        }
        // This runs after either parse outcome, so loading ends on every path that reaches the
        // parse.
        setLoading(loading, false)
    }
}

// Reloads this contact if it survived the merge, otherwise leaves the screen
private fun onMergeResolved(
    contact: CrmContact,
    onContactGone: () -> Unit,
    scope: CoroutineScope,
    onSessionExpired: () -> Unit,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    api: ForwardslashApi,
    profile: MutableState<ContactProfile?>,
    winnerId: String,
) {
    // For example, if this contact's id is "a" and the merge winner is "a", the profile is fetched
    // again; if the winner is "b", onContactGone is called and nothing is reloaded.
    if (winnerId == contact.id) {
        loadProfile(scope, onSessionExpired, loading, error, api, contact, profile)
    } else {
        onContactGone()
    }
}

// Each check tells whether the mutation started with the given token is still the current one
private fun mergeCurrent(
    token: Long,
    mutationToken: MutableState<Long>,
    merging: MutableState<Boolean>,
    active: MutableState<Boolean>,
    canMutate: State<() -> Boolean>,
): Boolean {
    // The arguments are the stored token, the token this merge started with, the merging flag and
    // whether the screen may still change, in that order.
    return currentNativeContactParentMutation(
        getMutationToken(mutationToken),
        token,
        isMerging(merging),
        canChange(active, canMutate),
    )
}

/**
 * This has the same shape as the merge check but passes the saving flag as the busy state.
 */
internal fun editCurrent(
    token: Long,
    mutationToken: MutableState<Long>,
    saving: MutableState<Boolean>,
    active: MutableState<Boolean>,
    canMutate: State<() -> Boolean>,
): Boolean {
    return currentNativeContactParentMutation(
        getMutationToken(mutationToken),
        token,
        isSaving(saving),
        canChange(active, canMutate),
    )
}

/**
 * Only the busy flag differs from the other two checks; here it is the deleting flag.
 */
private fun deleteCurrent(
    token: Long,
    mutationToken: MutableState<Long>,
    deleting: MutableState<Boolean>,
    active: MutableState<Boolean>,
    canMutate: State<() -> Boolean>,
): Boolean {
    return currentNativeContactParentMutation(
        getMutationToken(mutationToken),
        token,
        isDeleting(deleting),
        canChange(active, canMutate),
    )
}

@Composable
private fun ContactProfileSections(
    profile: ContactProfile,
    api: ForwardslashApi,
    title: String,
    subtitle: String,
    isEditable: Boolean,
    canMutate: () -> Boolean,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onPair: (String) -> Unit,
    onQualCustomerSelected: (String, String) -> Unit,
    onOpportunity: (ContactOpportunity) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Both holders are keyed on title, so a new title discards them and starts again from "All"
    // and an empty query, while recompositions with the same title keep the user's choices.
    val selectedFilter = remember(title) { mutableStateOf("All") }
    val searchQuery = remember(title) { mutableStateOf("") }
    LazyColumn(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The list items come from contactProfileSectionsContent. It receives the filter and query
        // holders themselves rather than their values, so it can both read and update them.
        contactProfileSectionsContent(
            isEditable,
            profile,
            onPair,
            api,
            title,
            subtitle,
            onEdit,
            onDelete,
            canMutate,
            onOpportunity,
            onQualCustomerSelected,
            selectedFilter,
            searchQuery,
        )
    }
}

/*
 * Lets the user pick a lawful basis for one contact from a fixed option list, save it through the
 * API, and show or hide that contact's consent history. The remembered state holders keyed on
 * contactId reset the progress flags, history and error when the contact changes. Both network
 * actions run in the composition's coroutine scope. After a save returns, its result is applied
 * only while the section is still mounted and the caller's currentChangesAllowed lambda still
 * returns true.
 */
@Composable
internal fun ContactConsentSection(
    profile: ContactProfile,
    api: ForwardslashApi,
    contactId: String,
    onSessionExpired: () -> Unit,
    onSaved: () -> Unit,
    currentChangesAllowed: () -> Boolean,
) {
    // Also keyed on profile.lawfulBasis, so a new basis from the caller resets the dropdown to it.
    // A null basis becomes the empty string, which shows as "Not recorded" and keeps the save
    // button disabled.
    val selectedBasis = remember(contactId, profile.lawfulBasis) { mutableStateOf(profile.lawfulBasis ?: "") }
    val basisMenuOpen = remember { mutableStateOf(false) }
    val loadingHistory = remember(contactId) { mutableStateOf(false) }
    val saving = remember(contactId) { mutableStateOf(false) }
    val history = remember(contactId) { mutableStateOf<List<ContactConsentEvent>?>(null) }
    val error = remember(contactId) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Wrapped in rememberUpdatedState so the coroutines launched below call the newest lambda
    // passed in, not the one captured when the button was clicked.
    val allowChanges = rememberUpdatedState(currentChangesAllowed)
    // Tracks whether the section is still in composition, so late results can be dropped.
    val mounted = remember { mutableStateOf(true) }
    // The Unit key runs this once each time the section enters composition, and onDispose clears
    // the flag when it leaves.
    DisposableEffect(Unit) {
        mounted.value = true
        onDispose { mounted.value = false }
    }

    FsCard {
        Text("Lawful basis", style = MaterialTheme.typography.titleMedium)
        Box(contentAlignment = Alignment.TopStart) {
            // The menu cannot open while a save is in flight, so the value shown stays the value
            // being sent.
            TextButton(onClick = { basisMenuOpen.value = true }, enabled = !saving.value) {
                Text(selectedBasis.value.ifBlank { "Not recorded" })
            }
            DropdownMenu(expanded = basisMenuOpen.value, onDismissRequest = { basisMenuOpen.value = false }) {
                ContactConsent.lawfulBasisOptions.forEach { option ->
                    DropdownMenuItem(text = { Text(option) }, onClick = {
                        selectedBasis.value = option
                        basisMenuOpen.value = false
                    })
                }
            }
        }
        Text("Source: ${profile.basisSource ?: "Not recorded"}", style = MaterialTheme.typography.bodySmall)
        Text("Recorded: ${profile.basisRecordedAt ?: "Not recorded"}", style = MaterialTheme.typography.bodySmall)
        Button(
            onClick = {
                if (mounted.value && allowChanges.value()) {
                saving.value = true
                error.value = null
                scope.launch {
                    try {
                        contactCall { api.updateContactLawfulBasis(contactId, selectedBasis.value, UUID.randomUUID().toString()) }
                        // Checked again after the suspending call, since the section may have left
                        // or changes been disallowed meanwhile. Returning here skips onSaved, but
                        // finally still clears saving.
                        if (!mounted.value || !allowChanges.value()) return@launch
                        onSaved()
                        // History is refetched only while it is expanded (non-null). A collapsed
                        // list stays null and loads fresh when it is next opened.
                        if (history.value != null) {
                            try {
                                val events = parseContactConsent(contactCall { api.contactConsentHistory(contactId) }).orEmpty()
                                if (mounted.value && allowChanges.value()) history.value = events
                            } catch (cause: Throwable) {
                                if (cause is CancellationException) throw cause
                                if (!mounted.value || !allowChanges.value()) return@launch
                                if (cause is SessionExpiredException) onSessionExpired()
                                else error.value = "Could not load consent history."
                            }
                        }
                    } catch (cause: Throwable) {
                        if (!mounted.value || !allowChanges.value()) return@launch
                        // An expired session is handed to the caller instead of showing the
                        // generic error.
                        if (cause is SessionExpiredException) {
                            onSessionExpired()
                            return@launch
                        }
                        error.value = "Could not save lawful basis."
                    } finally {
                        saving.value = false
                    }
                }
                }
            },
            enabled = mounted.value && allowChanges.value() && !saving.value &&
                selectedBasis.value.isNotBlank() && selectedBasis.value != profile.lawfulBasis,
        ) { Text(if (saving.value) "Saving…" else "Save consent") }
        TextButton(
            onClick = {
                if (history.value != null) history.value = null
                else {
                    loadingHistory.value = true
                    error.value = null
                    scope.launch {
                        try {
                            history.value = parseContactConsent(contactCall { api.contactConsentHistory(contactId) }).orEmpty()
                        } catch (cause: Throwable) {
                            if (cause is SessionExpiredException) onSessionExpired()
                            else error.value = "Could not load consent history."
                        } finally {
                            loadingHistory.value = false
                        }
                    }
                }
            },
            enabled = !loadingHistory.value,
        ) { Text(if (loadingHistory.value) "Loading…" else if (history.value == null) "Show history" else "Hide history") }
        history.value?.let { events ->
            if (events.isEmpty()) Text("No consent history.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            events.forEach { event -> Text("${event.basis} · ${event.source}", style = MaterialTheme.typography.bodyMedium); Text(event.createdAt, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
        }
        // Save and history failures share one error slot, and each action clears it when it
        // starts.
        error.value?.let { FsBanner(it, isError = true) }
    }
}

/*
 * Renders a card of a contact's company custom fields that switches between a read-only list and
 * an edit form backed by a draft map keyed by field id. Pressing Edit copies every field's current
 * value into the drafts, and each checkbox, menu or text input writes back into that map. Save
 * compares the drafts with the fields' values and sends only the differences through
 * `api.updateCompanyContact`, then calls `onSaved`. All editing state is keyed on `contactID`.
 * `isMounted` together with `rememberUpdatedState` guards the save that finishes after the click.
 */
// Groups the custom fields, draws each field as read-only, checkbox, dropdown
// or text input, and shows the edit, save and cancel controls.
@Composable
internal fun ContactCustomFieldsSection(
    groups: Map<String, List<CompanyCustomField>>,
    api: ForwardslashApi,
    contactID: String,
    viewerRole: String,
    onSessionExpired: () -> Unit,
    onSaved: () -> Unit,
    currentChangesAllowed: () -> Boolean,
) {
    // Custom-field editing keeps its own state, separate from the main
    // contact form, and is reset when the contact changes.
    var editing by remember(contactID) { mutableStateOf(false) }
    // Values are mixed: a String for text and single choices, a List of strings after a
    // multi-choice toggle, or whatever `field.value` held (possibly a JSONArray) when editing
    // began. Null means the field was cleared.
    var drafts by remember(contactID) { mutableStateOf<Map<String, Any?>>(emptyMap()) }
    var customSaving by remember(contactID) { mutableStateOf(false) }
    var customError by remember(contactID) { mutableStateOf<String?>(null) }

    // The save reads the latest `currentChangesAllowed` through a State, and
    // `isMounted` tells whether the composition is still alive.
    val scope = rememberCoroutineScope()
    // The launched save and the Save button call this delegate, so they use the newest lambda from
    // the parent rather than the one captured at first composition.
    val liveCurrentChangesAllowed by rememberUpdatedState(currentChangesAllowed)
    // This is remembered without a key, and `DisposableEffect(Unit)` flips it once when the effect
    // leaves, so the `finally` block can tell whether writing `customSaving` still matters.
    val isMounted = remember { mutableStateOf(true) }
    DisposableEffect(Unit) {
        isMounted.value = true
        onDispose { isMounted.value = false }
    }

    // Both conditions must hold. This check is used for the Save button's enabled flag and again
    // inside its click handler.
    fun canChange(): Boolean = isMounted.value && liveCurrentChangesAllowed()

    val allFields = groups.values.flatten()
    // The Edit button appears if at least one field is editable. Fields the viewer may not edit
    // are still drawn in the form, but disabled.
    val canEdit = allFields.any {
        // A field is editable when it has no edit-role restriction, the viewer
        // is an admin, or the viewer has the restricted role.
        it.restrictEditRole == null || viewerRole == "admin" || viewerRole == it.restrictEditRole
    }

    FsCard {
        Text("Custom fields", style = MaterialTheme.typography.titleMedium)

        allFields.groupBy { field ->
            groups.entries.firstOrNull { it.value.contains(field) }?.key ?: "Other"
        }.forEach { (groupName, fieldsInGroup) ->
            Text(groupName, style = MaterialTheme.typography.labelLarge)
            fieldsInGroup.forEach { field ->
                val canEditThisField = field.restrictEditRole == null ||
                    viewerRole == "admin" || viewerRole == field.restrictEditRole
                // Read mode shows `field.value` through `toString()`, so null shows as an empty
                // line.
                if (!editing) {
                    ListItem(
                        headlineContent = { Text(field.name) },
                        supportingContent = { Text(field.value?.toString().orEmpty()) },
                    )
                } else if (field.type == "choices" && field.acceptsMultiple) {
                    Column {
                        Text(field.name + if (field.required) " *" else "")
                        field.choices.forEach { choice ->
                            val current = drafts[field.id]
                            // Checks both shapes a multi-choice draft can take. For example, with
                            // a JSONArray ["a","b"] and choice "b", `optString(1)` equals "b", so
                            // the box is checked.
                            val selected = (current as? List<*>)?.contains(choice) == true ||
                                (current as? JSONArray)?.let { array ->
                                    (0 until array.length()).any { array.optString(it) == choice }
                                } == true
                            // A toggle normalises the stored value to a string set, adds or
                            // removes the choice, and stores a List. An empty result stores null,
                            // so unticking the only choice in ["a"] clears the field.
                            FsCheckbox(
                                checked = selected,
                                onCheckedChange = { checked ->
                                    val existing = drafts[field.id]
                                    val set = when (existing) {
                                        is List<*> -> existing.filterIsInstance<String>().toMutableSet()
                                        is JSONArray -> (0 until existing.length())
                                            .map { existing.optString(it) }.toMutableSet()
                                        else -> mutableSetOf()
                                    }
                                    if (checked) set += choice else set -= choice
                                    drafts = drafts + (field.id to set.toList().ifEmpty { null })
                                },
                                enabled = canEditThisField && !customSaving,
                                label = choice,
                            )
                        }
                    }
                } else if (field.type == "choices") {
                    // The open flag is kept per field, so opening one dropdown leaves the others
                    // closed.
                    var menuOpen by remember(field.id) { mutableStateOf(false) }
                    Column {
                        TextButton(
                            onClick = { menuOpen = true },
                            enabled = canEditThisField && !customSaving,
                        ) { Text(drafts[field.id]?.toString().orEmpty().ifBlank { "Select…" }) }
                        // Choosing an item replaces the draft with that string. The menu offers no
                        // entry that sets the draft back to null.
                        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                            field.choices.forEach { choice ->
                                DropdownMenuItem(
                                    text = { Text(choice) },
                                    onClick = {
                                        drafts = drafts + (field.id to choice)
                                        menuOpen = false
                                    },
                                )
                            }
                        }
                    }
                } else {
                    // Every type other than choices is edited here as text. The input is cut to
                    // 10,000 characters and an empty box stores null, so a numeric or boolean
                    // value comes back as a String once typed over.
                    OutlinedTextField(
                        value = drafts[field.id]?.toString().orEmpty(),
                        onValueChange = { drafts = drafts + (field.id to it.take(10_000).ifEmpty { null }) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = canEditThisField && !customSaving,
                        label = {
                            Text(field.name + if (field.required) " *" else "")
                        },
                        singleLine = true,
                    )
                }
            }
        }

        // A failed save leaves its translated message here until the next Save, Edit or Cancel
        // clears it.
        customError?.let { FsBanner(it, true) }

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Seeding drafts with every current value means untouched fields compare equal in the
            // diff and are not sent.
            if (!editing && canEdit) {
                TextButton(onClick = {
                    drafts = allFields.associate { it.id to it.value }
                    customError = null
                    editing = true
                }) { Text(Tr.StrEdit) }
            }
            if (editing) {
                // Only the changed fields, diffed against the contact's own
                // current values, are sent.
                TextButton(
                    onClick = {
                        // Changes aren't allowed right now or the screen is
                        // gone: keep editing with the drafts intact.
                        if (!canChange()) return@TextButton
                        val changed = allFields.filter { drafts.containsKey(it.id) && drafts[it.id].toString() != it.value.toString() }
                        val updates = changed.map { it.id to drafts[it.id] }
                        if (updates.isEmpty()) { editing = false; return@TextButton }
                        customSaving = true
                        customError = null
                        scope.launch {
                            // Both sides are compared as `toString()`, so a value of 5 and a draft
                            // of "5" count as unchanged, and null against null ("null") also
                            // matches. A draft of null against "x" is sent as null.
                            try {
                                // On success `onSaved` runs before edit mode closes. On failure
                                // edit mode stays open with the drafts kept, so the user can
                                // retry.
                                contactCall { api.updateContactCustomFields(contactID, updates) }
                                onSaved()
                                editing = false
                            } catch (e: ApiClientException) {
                                customError = translateError(e)
                                // A session expiry both shows its message and hands control to the
                                // parent callback.
                                if (e is SessionExpiredException) onSessionExpired()
                            } finally {
                                // Only touch Compose state while this screen
                                // is still composed.
                                if (isMounted.value) customSaving = false
                            }
                        }
                    },
                    enabled = canChange() && !customSaving,
                ) { Text(Tr.StrSave) }
                // Cancel only leaves edit mode. The stale drafts are overwritten the next time
                // Edit is pressed. The button is disabled while a save is in flight.
                TextButton(onClick = { editing = false; customError = null }, enabled = !customSaving) { Text(Tr.StrCancel) }
            }
        }
    }
}

/*
 * Wraps reads and writes of Compose State holders in one-line functions, so section code passes a
 * state and a value instead of touching value directly, and draws one ContactChannel as a card.
 * Every setter replaces the whole value, so a map or list update needs a new collection.
 * canChangeCustomFields166 combines a stored flag with a stored predicate, and the card keeps no
 * state of its own.
 */
// Small state accessors and setters used by the contact detail, profile, consent and custom field
// sections, plus the channel card.

private fun readCustomFieldsFlag148(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Writing value goes through the Compose snapshot system, so composables that read this state are
 * recomposed after the change.
 */
fun setCustomFieldsFlag149(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readCustomFieldsMap151(state: MutableState<Map<String, Any?>>): Map<String, Any?> {
    return state.value
}

/**
 * The map is stored by reference, so callers pass a new map; changing the old one in place would
 * not write this state.
 */
fun setCustomFieldsMap152(state: MutableState<Map<String, Any?>>, value: Map<String, Any?>) {
    state.value = value
}

fun readCustomFieldsFlag154(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun setCustomFieldsFlag155(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readCustomFieldsText157(state: MutableState<String>): String {
    return state.value
}

fun setCustomFieldsText158(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Returns the stored lambda itself, not its result, so the caller decides when to run it.
 */
private fun readCustomFieldsFn159(state: State<() -> Boolean>): () -> Boolean {
    return state.value
}

private fun readCustomFieldsFlag161(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun setCustomFieldsFlag162(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// The callback is only asked when the flag allows a change.
fun canChangeCustomFields166(canEditState: MutableState<Boolean>, canExportState: State<() -> Boolean>): Boolean {
    // Both values are read at call time, so a new lambda placed in the state is used on the next
    // call. Example: flag true with a lambda returning false gives false; flag false gives false
    // without running the lambda.
    return readCustomFieldsFlag161(canEditState) && readCustomFieldsFn159(canExportState)()
}

/**
 * Puts the channel value on the left and, for primary channels only, a Primary label on the far
 * right, with a metadata line below.
 */
@Composable
fun ContactChannelCard(channel: ContactChannel) {
    FsCard {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(channel.value, style = MaterialTheme.typography.bodyLarge)
            if (channel.isPrimary) {
                Text("Primary", color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.labelMedium)
            }
        }
        // A null or blank type or status is dropped before joining. Type "Email" with status
        // "Verified" gives "Email · Verified", while a type alone gives "Email" with no separator.
        val bits = listOfNotNull(
            channel.type?.takeIf { text -> text.isNotBlank() },
            channel.status?.takeIf { text -> text.isNotBlank() },
        ).joinToString(" · ")
        // With neither part present the joined string is empty, so no empty metadata line is
        // drawn.
        if (bits.isNotBlank()) {
            Text(
                text = bits,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

private fun setDetailProfile14(state: MutableState<ContactProfile>, value: ContactProfile) {
    state.value = value
}

fun setDetailText20(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setDetailText35(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setDetailText38(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setDetailText41(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setDetailText44(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setDetailText47(state: MutableState<String>, value: String) {
    state.value = value
}

fun setDetailText50(state: MutableState<String>, value: String) {
    state.value = value
}

fun setDetailText59(state: MutableState<String>, value: String) {
    state.value = value
}

fun setDetailText62(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readDetailFn63(state: State<() -> Boolean>): () -> Boolean {
    return state.value
}

fun setProfileText100(state: MutableState<String>, value: String) {
    state.value = value
}

fun setProfileText103(state: MutableState<String>, value: String) {
    state.value = value
}

fun setConsentText122(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * The list is replaced as a whole, and appending to the old list would not write this state.
 */
fun setConsentEvents134(state: MutableState<List<ContactConsentEvent>>, value: List<ContactConsentEvent>) {
    state.value = value
}

fun setConsentText137(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Hands back the stored predicate without running it, like the other Fn readers.
 */
private fun readConsentFn138(state: State<() -> Boolean>): () -> Boolean {
    return state.value
}

/** The API answers with an ApiResponse; these sections read a failed answer as an exception. */
private open class ApiClientException(message: String?) : Exception(message)
private class SessionExpiredException : ApiClientException("Your session expired. Sign in again.")
private class ContactRevisionConflict(message: String?) : ApiClientException(message)

private suspend fun contactCall(request: () -> ApiResponse): ApiResponse {
    val response = withContext(Dispatchers.IO) { runCatching(request).getOrElse { throw ApiClientException(it.message) } }
    if (response.status == 401) throw SessionExpiredException()
    if (response.status == 409) throw ContactRevisionConflict(response.message)
    if (!response.isSuccess) throw ApiClientException(response.message)
    return response
}

private fun translateError(e: Exception) = e.message ?: "Contact fields could not be updated."

private object Tr {
    const val StrEdit = "Edit"
    const val StrSave = "Save"
    const val StrCancel = "Cancel"
}

/** The lawful bases the API accepts. */
internal object ContactConsent {
    val lawfulBasisOptions = listOf("consent", "legitimate_interest", "contract", "none")
}

/**
 * The profile rows in order: a message, the company, lawful basis and consent, custom fields,
 * emails, phones, opportunities, campaigns, and the last 30 history entries filtered by the
 * chosen view and search text.
 */
private fun LazyListScope.contactProfileSectionsContent(
    channelChangesBlocked: Boolean,
    profile: ContactProfile,
    onOpenCompany: (String) -> Unit,
    api: ForwardslashApi,
    contactId: String,
    message: String,
    onSessionExpired: () -> Unit,
    onSaved: () -> Unit,
    canMutate: () -> Boolean,
    onOpportunity: (ContactOpportunity) -> Unit,
    onOpenCampaign: (String, String) -> Unit,
    historyFilter: MutableState<String>,
    historySearch: MutableState<String>,
) {
    if (message.isNotBlank()) item { FsBanner(message) }
    item { ContactProfileItem(profile, onOpenCompany)(this) }
    item { ConsentItem(profile, api, contactId, onSessionExpired, onSaved, { !channelChangesBlocked && canMutate() })(this) }
    if (profile.customFields.values.any { it.isNotEmpty() }) {
        item { CustomFieldsItem(profile, api, contactId, "", onSessionExpired, onSaved, { !channelChangesBlocked && canMutate() })(this) }
    }
    if (profile.emails.isEmpty()) item(content = NoEmailsItem)
    items(profile.emails.size, key = { "email:${profile.emails[it].id}" }) { with(ContactEmailItemContent(profile.emails)) { invoke(it) } }
    item(content = PhoneNumbersHeaderItem)
    if (profile.phones.isEmpty()) item(content = NoPhonesItem)
    items(profile.phones.size, key = { "phone:${profile.phones[it].id}" }) { with(ContactPhoneItemContent(profile.phones)) { invoke(it) } }
    item(content = OpportunitiesHeaderItem)
    if (profile.opportunities.isEmpty()) item(content = NoOpportunitiesItem)
    items(profile.opportunities, key = { "opportunity:${it.id}" }) { FsCard { OpportunityCard(onOpportunity, it)(this) } }
    item(content = RelatedCampaignsHeaderItem)
    items(profile.campaigns.size, key = { "campaign:${profile.campaigns[it].id}" }) { with(ContactCampaignItemContent(profile.campaigns, onOpenCampaign)) { invoke(it) } }
    item {
        Text("Contact History", style = MaterialTheme.typography.titleMedium)
        ActivitySearchField(historySearch)(this)
        ActivityFilterChips(historyFilter)(this)
    }
    val history = profile.history.take(30).filter { matchesContactActivity(it, historyFilter.value, historySearch.value) }
    items(history.size, key = { "activity:${history[it].id}" }) { with(ContactActivityItemContent(history)) { invoke(it) } }
}

internal class CampaignClick(private val onOpenCampaign: (String, String) -> Unit, private val campaign: ContactCampaign) : () -> Unit {
    override fun invoke() = onOpenCampaign(campaign.id, campaign.name)
}

@Composable
internal fun ContactCampaignLabel(campaign: ContactCampaign) = Text(campaign.name)

internal fun editStatus(state: MutableState<String>) = state.value
