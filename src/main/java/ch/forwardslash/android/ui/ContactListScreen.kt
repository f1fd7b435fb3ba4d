/*
 * Renders a paged, searchable list of CRM contacts or leads, with a dialog for creating a record
 * and, for contacts, an import dialog. The committed search text and the status filter are keys of
 * a LaunchedEffect that clears the list and loads the first page. Every load goes through
 * loadPage, which fetches on the IO dispatcher, parses the page and writes the shared Compose
 * state. Paging keeps the current cursor plus a history of earlier cursors, and a generation
 * counter lets only the most recently started load write results. The create dialog sends the form
 * with an idempotency key, then shows the returned receipt and reloads the first page.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ContactCreateReceipt
import ch.forwardslash.android.data.ContactCreateResult
import ch.forwardslash.android.data.parseContactCreate
import ch.forwardslash.android.data.ContactPageResult
import ch.forwardslash.android.data.CrmContact
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.parseContactPage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.UUID

/**
 * leadsOnly picks the mode and, through label, keys almost all remembered state, so switching it
 * starts from a blank screen. initialSearch seeds both the edited and the committed search,
 * canImport only has an effect in contacts mode, and onContactClick is handed to every row.
 */
@Composable
fun ContactListScreen(
    api: ForwardslashApi,
    leadsOnly: Boolean,
    onSessionExpired: () -> Unit,
    modifier: Modifier = Modifier,
    initialSearch: String? = null,
    canImport: Boolean = false,
    onContactClick: (CrmContact) -> Unit = {},
) {
    // Besides being shown, label is the remember key below, so "Leads" and "Contacts" never share
    // search, paging or form state.
    val label = if (leadsOnly) "Leads" else "Contacts"

    // Search state
    var query by remember(label, initialSearch) { mutableStateOf(initialSearch ?: "") }
    // query is the text being typed. activeSearch is the committed value that actually drives
    // loading, and only Search, the keyboard search action or Clear set it.
    var activeSearch by remember(label, initialSearch) { mutableStateOf(initialSearch ?: "") }

    // Status filter (contacts only)
    var statusFilter by rememberSaveable(label) { mutableStateOf<String?>(null) }

    // Pagination state
    var contacts by remember(label) { mutableStateOf<List<CrmContact>>(emptyList()) }
    // Cursor returned by the last successful load for the following page; null means there is no
    // further page and disables Next.
    var nextCursor by remember(label) { mutableStateOf<String?>(null) }
    // Stack of cursors for the pages before the current one, oldest first. The first page's cursor
    // is null, so the list can hold null entries.
    var cursorHistory by remember(label) { mutableStateOf<List<String?>>(emptyList()) }
    // Cursor the shown page was loaded with, reused by Reload and Retry.
    var currentCursor by remember(label) { mutableStateOf<String?>(null) }

    // Loading / error
    var loading by remember(label) { mutableStateOf(true) }
    // Message from the last failed load; when it is non-null, an error banner replaces the list.
    var error by remember(label) { mutableStateOf<String?>(null) }
    // Generation counter to discard stale loads
    var requestGeneration by remember(label) { mutableStateOf(0) }

    // Create form state
    var showCreate by rememberSaveable(label) { mutableStateOf(false) }
    // Form fields and dialog flags use rememberSaveable so an unfinished form survives
    // configuration changes, while the in-flight flag and the receipt use plain remember.
    var showImport by rememberSaveable(label) { mutableStateOf(false) }
    var createName by rememberSaveable(label) { mutableStateOf("") }
    var createJobTitle by rememberSaveable(label) { mutableStateOf("") }
    var createEmail by rememberSaveable(label) { mutableStateOf("") }
    var createPhone by rememberSaveable(label) { mutableStateOf("") }
    var createCompanyId by rememberSaveable(label) { mutableStateOf("") }
    var createStatus by rememberSaveable(label) { mutableStateOf("Potential") }
    // Idempotency key sent with each save. It stays the same across retries of an unchanged form,
    // and it is replaced only when a field changes after an attempt or when Done resets the form.
    var createKey by rememberSaveable(label) { mutableStateOf(UUID.randomUUID().toString()) }
    // Set once Save is pressed; until then edits keep the existing key because nothing has been
    // sent with it yet.
    var createAttempted by rememberSaveable(label) { mutableStateOf(false) }
    // True while a save request runs; it disables the fields, Add, Save and dismissal so the form
    // can't change mid-request.
    var creating by remember(label) { mutableStateOf(false) }
    var createError by rememberSaveable(label) { mutableStateOf<String?>(null) }
    // Non-null once a save succeeded; it switches the dialog from the form to the result view.
    var receipt by remember(label) { mutableStateOf<ContactCreateReceipt?>(null) }

    // Scope bound to this composition; its coroutines are cancelled when the screen leaves
    // composition.
    val scope = rememberCoroutineScope()

    // Load function
    fun loadPage(cursor: String?, previousCursors: List<String?> = emptyList()) {
        // The counter is bumped and captured before launching, so call order, not completion
        // order, decides which load wins. If load 1 starts, then load 2 starts, and load 1 answers
        // last, 1 != 2 and its result is dropped.
        val generation = ++requestGeneration
        scope.launch {
            loading = true
            error = null

            // Only the request runs on the IO dispatcher; the state writes after it run back in
            // the scope's context.
            val response = withContext(Dispatchers.IO) {
                // activeSearch and statusFilter are read from state at fetch time rather than
                // passed in, so the request uses whatever values are current when it runs.
                api.listContacts(cursor = cursor, search = activeSearch, leadsOnly = leadsOnly, status = statusFilter)
            }
            // A stale load returns without touching loading or error; the newer load that
            // superseded it resets them when it finishes.
            if (generation != requestGeneration) return@launch // stale

            // Handle 401 via onSessionExpired callback
            if (response.status == 401) {
                // On 401 the callback runs and loading ends, but error stays null and the shown
                // rows and cursors remain as they were.
                onSessionExpired()
                loading = false
                return@launch
            }

            when (val result = parseContactPage(response)) {
                is ContactPageResult.Ready -> {
                    contacts = result.page.contacts
                    nextCursor = result.page.nextCursor
                    // Position and history change only on success. A failed Next or Previous
                    // therefore leaves currentCursor on the last good page, and Retry reloads that
                    // page.
                    currentCursor = cursor
                    // previousCursors replaces the whole history, which is how Previous pops and
                    // Next pushes.
                    cursorHistory = previousCursors
                }
                is ContactPageResult.Failed -> {
                    error = result.message
                }
            }
            // Reached after both Ready and Failed, so the spinner always ends for a load that was
            // not stale.
            loading = false
        }
    }

    // Reset and load first page when search or filter changes
    LaunchedEffect(api, activeSearch, leadsOnly, statusFilter) {
        // Clearing contacts first makes the when below show the skeleton instead of rows from the
        // old query or filter.
        loading = true
        contacts = emptyList()
        cursorHistory = emptyList()
        currentCursor = null
        nextCursor = null
        error = null
        // This effect also runs on first composition, which performs the initial load. It only
        // restarts when a key actually changes, so committing the same search text twice does not
        // reload.
        loadPage(null)
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(label, style = MaterialTheme.typography.headlineMedium)

        // Only blocked while a save runs; the dialog reopens with whatever form state or receipt
        // was left.
        TextButton(
            content = { Text(if (leadsOnly) "Add lead" else "Add contact") },
            onClick = { showCreate = true },
            enabled = !creating,
        )
        // Import exists only in contacts mode and when the caller grants it, and it stays disabled
        // during loads.
        if (!leadsOnly && canImport) {
            TextButton(
                content = { Text("Import") },
                onClick = { showImport = true },
                enabled = !loading,
            )
        }
        Spacer(Modifier.height(12.dp))

        // Input is capped at 200 characters, so a pasted 250-character string keeps its first 200.
        // Typing alone never reloads.
        OutlinedTextField(
            value = query,
            onValueChange = { query = it.take(200) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Search $label") },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(
                onSearch = { activeSearch = query.trim() }
            ),
            singleLine = true,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Because of the trim, "  anna " and "anna" commit the same value, so the second press
            // does not restart the effect.
            TextButton(
                content = { Text("Search") },
                onClick = { activeSearch = query.trim() },
                enabled = !loading,
            )
            // Clearing a non-empty activeSearch restarts the effect; clearing only typed text
            // changes query and loads nothing.
            TextButton(
                content = { Text("Clear") },
                onClick = { query = ""; activeSearch = "" },
                enabled = !loading && (query.isNotEmpty() || activeSearch.isNotEmpty()),
            )
            // Reloads the current page in place and keeps the history, so Previous still works.
            TextButton(
                content = { Text("Reload") },
                onClick = { loadPage(currentCursor, cursorHistory) },
                enabled = !loading,
            )
        }

        // Status chips appear only for contacts. In leads mode nothing sets statusFilter, so it
        // stays null.
        if (!leadsOnly) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each pair holds the chip text and the filter value, with All mapped to null.
                // Inside this loop, label names the chip text and shadows the screen title.
                listOf(
                    "All" to null,
                    "Potential" to "Potential",
                    "Interested" to "Interested",
                    "HOT" to "HOT",
                    "Customer" to "Customer",
                    "Unsubscribed" to "Unsubscribed",
                ).forEach { (label, value) ->
                    val selected = statusFilter == value
                    // Choosing a chip changes a LaunchedEffect key and resets the list to page
                    // one. Tapping the already selected chip writes the same value and loads
                    // nothing.
                    FsFilterChip(label, selected, onClick = { statusFilter = value })
                }
            }
        }

        Spacer(Modifier.height(4.dp))

        // Branch order matters: an error hides the list even when rows exist, and a load with rows
        // already shown falls through to the list plus a footer.
        when {
            error != null -> {
                FsBanner(error ?: "$label could not be loaded.", isError = true)
                // Retry button
                TextButton(
                    content = { Text("Retry") },
                    onClick = { loadPage(currentCursor, cursorHistory) },
                    enabled = !loading,
                )
            }
            // Paging and Reload keep the old rows, so the skeleton appears only when the list is
            // already empty, as after a reset or an empty page.
            loading && contacts.isEmpty() -> {
                FsLoadingSkeleton(label = "Loading $label")
            }
            // The hint depends on whether a search is committed, not on what is typed.
            contacts.isEmpty() -> {
                FsEmptyState(
                    "No $label found",
                    if (activeSearch.isBlank()) "$label in this workspace will appear here when available." else "Try another name or clear the search.",
                )
            }
            else -> {
                // weight with fill = false lets the list shrink for short pages but never take
                // more than the remaining height, so the paging row below stays on screen.
                LazyColumn(
                    modifier = Modifier.weight(1f, fill = false),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // Row keys come from contact ids, so ids must be unique within a page; Compose
                    // rejects duplicate keys.
                    items(contacts, key = { it.id }) { contact ->
                        contactItem(contact, onContactClick)
                    }
                    // Loading indicator at bottom during pagination
                    if (loading) {
                        // Shown while Next, Previous, Reload or a post-save reload runs, because
                        // those keep the old rows until the new page arrives.
                        item { loadingFooter(label) }
                    }
                }
                // Pagination buttons below the list
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    TextButton(
                        content = { Text("Previous") },
                        onClick = {
                            if (cursorHistory.isNotEmpty()) {
                                // Pops the newest cursor. With history [null, "c2"] on page "c3",
                                // Previous loads "c2" with history [null], and a second Previous
                                // loads null with [].
                                loadPage(cursorHistory.last(), cursorHistory.dropLast(1))
                            }
                        },
                        enabled = cursorHistory.isNotEmpty() && !loading,
                    )
                    // Pushes the current cursor. From the first page with nextCursor "c2", the
                    // requested cursor is "c2" and the history becomes [null], but the push only
                    // sticks if that load succeeds.
                    TextButton(
                        content = { Text("Next") },
                        onClick = {
                            nextCursor?.let { cursor ->
                                loadPage(cursor, cursorHistory + currentCursor)
                            }
                        },
                        enabled = nextCursor != null && !loading,
                    )
                }
            }
        }
    }

    // Import dialog
    if (showImport) {
        // Captures the parameters into locals that are handed to the dialog.
        val importApi = api
        val importSessionExpired = onSessionExpired
        // Reloads the first page with the current search and filter and the default empty history.
        val reloadPage = {
            loadPage(null)
        }
        // The dialog owns the import flow; this screen only closes it on dismiss and reloads after
        // import.
        ContactImportDialog(
            api = importApi,
            onSessionExpired = importSessionExpired,
            onDismiss = { showImport = false },
            onImported = reloadPage,
        )
    }

    // Create dialog
    if (showCreate) {
        // Remembered only while the dialog is composed, so the status menu is closed whenever the
        // dialog reopens.
        var statusMenuExpanded by remember(label) { mutableStateOf(false) }
        // A local copy lets the text and button slots smart-cast the receipt and agree on one
        // value per composition.
        val currentReceipt = receipt
        AlertDialog(
            onDismissRequest = { if (!creating) showCreate = false },
            title = { Text(if (leadsOnly) "New lead" else "New contact") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Without a receipt the form is shown; after a successful save, the same
                    // dialog shows the result instead.
                    if (currentReceipt == null) {
                        OutlinedTextField(
                            value = createName,
                            onValueChange = { value ->
                                // A changed form after a failed attempt needs a fresh idempotency key
                                if (value != createName && createAttempted) {
                                    // Example: Save fails and the name is then edited, so the next
                                    // Save sends a new key. An edit made before any attempt, or
                                    // retyping the same value, keeps the key. The fields below
                                    // follow the same rule with their own length caps.
                                    createKey = UUID.randomUUID().toString()
                                }
                                createName = value.take(300)
                                createError = null
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !creating,
                            label = { Text("Name") },
                            singleLine = true,
                        )
                        OutlinedTextField(
                            value = createJobTitle,
                            onValueChange = { value ->
                                if (value != createJobTitle && createAttempted) {
                                    createKey = UUID.randomUUID().toString()
                                }
                                createJobTitle = value.take(200)
                                createError = null
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !creating,
                            label = { Text("Job title") },
                            singleLine = true,
                        )
                        OutlinedTextField(
                            value = createEmail,
                            onValueChange = { value ->
                                if (value != createEmail && createAttempted) {
                                    createKey = UUID.randomUUID().toString()
                                }
                                createEmail = value.take(320)
                                createError = null
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !creating,
                            label = { Text("Email") },
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Email,
                                imeAction = ImeAction.Next,
                            ),
                            singleLine = true,
                        )
                        OutlinedTextField(
                            value = createPhone,
                            onValueChange = { value ->
                                if (value != createPhone && createAttempted) {
                                    createKey = UUID.randomUUID().toString()
                                }
                                createPhone = value.take(80)
                                createError = null
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !creating,
                            label = { Text("Phone") },
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Phone,
                                imeAction = ImeAction.Done,
                            ),
                            singleLine = true,
                        )
                        OutlinedTextField(
                            value = createCompanyId,
                            onValueChange = { value ->
                                if (value != createCompanyId && createAttempted) {
                                    createKey = UUID.randomUUID().toString()
                                }
                                createCompanyId = value.take(200)
                                createError = null
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !creating,
                            label = { Text("Company ID") },
                            singleLine = true,
                        )
                        // Lead mode hides the status picker because the save always sends
                        // Potential for leads.
                        if (leadsOnly) {
                            FsBanner("New leads are created with status Potential.")
                        } else {
                            Box {
                                TextButton(
                                    onClick = { statusMenuExpanded = true },
                                    enabled = !creating,
                                ) { Text("Status: $createStatus") }
                                DropdownMenu(
                                    expanded = statusMenuExpanded,
                                    onDismissRequest = { statusMenuExpanded = false },
                                ) {
                                    // The same statuses as the filter chips, without All; the
                                    // default is Potential.
                                    listOf("Potential", "Interested", "HOT", "Customer", "Unsubscribed").forEach { status ->
                                        DropdownMenuItem(
                                            text = { Text(status) },
                                            onClick = {
                                                if (status != createStatus && createAttempted) {
                                                    // Picking the status that is already chosen keeps
                                                    // the key, since the form did not change.
                                                    createKey = UUID.randomUUID().toString()
                                                }
                                                createStatus = status
                                                createError = null
                                                statusMenuExpanded = false
                                            },
                                        )
                                    }
                                }
                            }
                        }
                        // Any field edit clears this message, so it only describes the latest
                        // attempt.
                        createError?.let { FsBanner(it, isError = true) }
                    } else {
                        // Everything in this branch reads only currentReceipt: the new id and any
                        // possible duplicates.
                        Text("Saved contact ID: ${currentReceipt.id}")
                        if (currentReceipt.possibleDuplicates.isEmpty()) {
                            Text("No possible duplicates were returned.")
                        } else {
                            // The plural is chosen by count: 1 gives "1 possible duplicate found",
                            // while 3 gives "3 possible duplicates found".
                            FsBanner(
                                "${currentReceipt.possibleDuplicates.size} possible duplicate" +
                                    (if (currentReceipt.possibleDuplicates.size == 1) "" else "s") +
                                    " found. Review them before merging; nothing was merged."
                            )
                            for (suggestion in currentReceipt.possibleDuplicates) {
                                // A missing name or company falls back to text built from the
                                // suggestion id.
                                FsRecordRow(
                                    suggestion.name ?: "Contact ${suggestion.id}",
                                    suggestion.companyName ?: "Possible duplicate \u00b7 ${suggestion.id}",
                                )
                            }
                        }
                    }
                }
            },
            confirmButton = {
                if (currentReceipt != null) {
                    // Done is the only path that clears the form and the receipt and draws a new
                    // key, so the next create starts fresh.
                    TextButton(
                        onClick = {
                            showCreate = false
                            createName = ""; createJobTitle = ""; createEmail = ""
                            createPhone = ""; createCompanyId = ""; createStatus = "Potential"
                            createKey = UUID.randomUUID().toString()
                            createAttempted = false; createError = null; receipt = null
                        },
                    ) { Text("Done") }
                } else {
                    // Save is enabled only with a non-blank name. createAttempted is set before
                    // the request, so later edits rotate the key even if this attempt fails.
                    TextButton(
                        onClick = {
                            createAttempted = true
                            creating = true
                            createError = null
                            scope.launch {
                                val response = withContext(Dispatchers.IO) {
                                    // Values are trimmed only at send time, so the stored fields
                                    // keep their whitespace. Leads always send Potential, whatever
                                    // createStatus holds.
                                    createContact(
                                        api,
                                        createName.trim(),
                                        createJobTitle.trim(),
                                        createEmail.trim(),
                                        createPhone.trim(),
                                        createCompanyId.trim(),
                                        if (leadsOnly) "Potential" else createStatus,
                                        createKey,
                                    )
                                }
                                // On 401 the callback runs and the dialog stays open with the form
                                // unchanged and no error message.
                                if (response.status == 401) {
                                    onSessionExpired()
                                    creating = false
                                    return@launch
                                }
                                // A null receipt is treated as failure, whatever status the
                                // response had.
                                val created = parseCreateReceipt(response)
                                if (created != null) {
                                    receipt = created
                                    // Reloads the first page so the new record can appear. The
                                    // history is reset but the search and filter stay, and the
                                    // list is not emptied first.
                                    loadPage(null)
                                } else {
                                    // The form stays filled and the key unchanged, so pressing
                                    // Save again without edits reuses the same key.
                                    createError = "The record could not be saved."
                                }
                                // Cleared after every outcome except 401, which clears it earlier
                                // before returning.
                                creating = false
                            }
                        },
                        enabled = !creating && createName.isNotBlank(),
                    ) { Text(if (creating) "Saving…" else "Save") }
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showCreate = false
                        createError = null
                    },
                    enabled = !creating,
                ) { Text(if (currentReceipt == null) "Cancel" else "Close") }
            },
        )
    }
}

/** Sends the create form; input the payload rules reject comes back as a local 400 like the API's own checks. */
private fun createContact(api: ForwardslashApi, name: String, title: String, email: String, phone: String,
    companyId: String, status: String, key: String): ApiResponse =
    runCatching { api.createContact(name, title, status, key, email, phone, companyId) }
        .getOrElse { ApiResponse(400, null, "INVALID_CONTACT", it.message) }

private fun parseCreateReceipt(response: ApiResponse): ContactCreateReceipt? =
    (parseContactCreate(response) as? ContactCreateResult.Ready)?.receipt

@Composable
private fun LazyItemScope.contactItem(contact: CrmContact, onContactClick: (CrmContact) -> Unit) =
    with(ContactListItemContent(listOf(contact), onContactClick)) { invoke(0) }

@Composable
private fun loadingFooter(label: String) = FsLoadingSkeleton("Loading $label")
