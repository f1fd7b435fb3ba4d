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

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ch.forwardslash.android.data.ContactOpportunity
import ch.forwardslash.android.data.ContactProfile
import ch.forwardslash.android.data.CrmContact
import ch.forwardslash.android.data.ForwardslashApi
import java.util.UUID
import kotlinx.coroutines.launch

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
    modifier: Modifier = Modifier,
) {
    // All local state is keyed on contact.id, so opening another contact resets it, while a new
    // contact object with the same id keeps the present draft and flags.
    var profile by remember(contact.id) { mutableStateOf<ContactProfile?>(null) }
    var isLoading by remember(contact.id) { mutableStateOf(true) }
    var error by remember(contact.id) { mutableStateOf<String?>(null) }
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
    var status by remember(contact.id) { mutableStateOf(contact.status ?: "Potential") }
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
    fun load() {
        scope.launch {
            isLoading = true
            error = null
            try {
                profile = api.contactProfile(contact.id)
            } catch (expired: SessionExpiredException) {
                onSessionExpired()
            } catch (_: ApiClientException) {
                error = "Contact details could not be loaded."
            } finally {
                isLoading = false
            }
        }
    }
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
        TextButton(onClick = onEdit) { Text("Edit") }
        TextButton(onClick = onMessageClose) { Text("Dismiss") }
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
                message,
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
                        TextButton(onClick = { statusMenu = true }, enabled = !isSaving) { Text(status.ifBlank { "Status" }) }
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
                                // The stored revision goes with the request as expectedRevision,
                                // and only the edited fields replace the ones on the contact copy.
                                api.saveContact(
                                    contactId = contact.id,
                                    contactKey = key,
                                    record = contact.copy(
                                        status = status,
                                        name = trimmedName,
                                        firstName = trimmedFirst,
                                        lastName = trimmedLast,
                                        title = trimmedTitle,
                                        companyId = trimmedCompany,
                                    ),
                                    expectedRevision = contact.revision,
                                )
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
                                    api.deleteContact(contact.id)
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
